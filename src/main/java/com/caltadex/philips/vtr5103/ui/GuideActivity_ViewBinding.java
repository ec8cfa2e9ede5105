/*
 * Binds GuideActivity's views. The back image and the next button get their fields set plus a
 * debouncing listener that calls onViewClicked. The title, image and info text are only looked up
 * and cast. The two clicked views are held in private fields so unbind can remove their listeners.
 * unbind nulls all five activity fields and throws if called a second time.
 */
package com.caltadex.philips.vtr5103.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class GuideActivity_ViewBinding implements Unbinder {
  private GuideActivity target;

  private View imgBackView;

  private View btNextView;

  @UiThread
  public GuideActivity_ViewBinding(GuideActivity target) {
    // The decor view is the root here, so call this only once the activity's layout is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GuideActivity_ViewBinding(final GuideActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Both clickable views call the same onViewClicked, which must tell them apart by the
        // view's id.
        target.onViewClicked(v);
      }
    });
    // findRequiredViewAsType combines the lookup and the cast, and throws if the view is missing
    // or of another type.
    target.guideTitle = Utils.findRequiredViewAsType(source, R.id.guide_title, "field 'guideTitle'", TextView.class);
    target.guideImg = Utils.findRequiredViewAsType(source, R.id.guide_img, "field 'guideImg'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.bt_next, "field 'btNext' and method 'onViewClicked'");
    target.btNext = Utils.castView(view, R.id.bt_next, "field 'btNext'", Button.class);
    btNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.guideInfo = Utils.findRequiredViewAsType(source, R.id.guide_info, "field 'guideInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    GuideActivity target = this.target;
    // A null target means unbind already ran, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.guideTitle = null;
    target.guideImg = null;
    target.btNext = null;
    target.guideInfo = null;

    imgBackView.setOnClickListener(null);
    imgBackView = null;
    btNextView.setOnClickListener(null);
    btNextView = null;
  }
}
