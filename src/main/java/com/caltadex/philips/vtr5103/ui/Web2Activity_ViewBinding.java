/*
 * Binds Web2Activity's back image, title text and web container layout from a root view. Clicks on
 * the back image go to onViewClicked(), which takes no argument because the back image is its only
 * click target. unbind clears the three fields and the listener, and throws if it is called again.
 */
package com.caltadex.philips.vtr5103.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class Web2Activity_ViewBinding implements Unbinder {
  private Web2Activity target;

  private View boundAsIvBack;

  public Web2Activity_ViewBinding(Web2Activity target) {
    // The decor view is the search root, so the content view must be set before this constructor
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public Web2Activity_ViewBinding(final Web2Activity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.as_iv_back, "field 'asIvBack' and method 'onViewClicked'");
    target.asIvBack = Utils.castView(view, R.id.as_iv_back, "field 'asIvBack'", ImageView.class);
    boundAsIvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is not passed on, because only one view routes here.
        target.onViewClicked();
      }
    });
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    target.webLayout = Utils.findRequiredViewAsType(source, R.id.webLayout, "field 'webLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    Web2Activity target = this.target;
    // A repeated unbind is rejected because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.asIvBack = null;
    target.titleTv = null;
    target.webLayout = null;

    // The listener is detached through the stored view, since asIvBack on the activity was just
    // cleared.
    boundAsIvBack.setOnClickListener(null);
    boundAsIvBack = null;
  }
}
