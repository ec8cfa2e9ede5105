/*
 * Binds WebActivity's title text, back image, WebView and progress bar from a root view.
 * Back-image clicks go to onViewClicked(), which finishes the activity. The field names differ
 * from the layout ids (mIvBack is as_iv_back, mWebView is as_webview, bar is myProgressBar), so
 * renaming either side means updating the lookups here. unbind clears the four fields and the
 * listener, and it may run only once.
 */
package com.caltadex.philips.vtr5103.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class WebActivity_ViewBinding implements Unbinder {
  private WebActivity target;

  private View boundAsIvBack;

  public WebActivity_ViewBinding(WebActivity target) {
    // The decor view is the search root, so setContentView must run before ButterKnife.bind
    // creates this binding.
    this(target, target.getWindow().getDecorView());
  }

  public WebActivity_ViewBinding(final WebActivity target, View source) {
    this.target = target;

    View view;
    target.title_tv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'title_tv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.as_iv_back, "field 'mIvBack' and method 'onViewClicked'");
    target.mIvBack = Utils.castView(view, R.id.as_iv_back, "field 'mIvBack'", ImageView.class);
    boundAsIvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Calls WebActivity.onViewClicked(), which just calls finish().
        target.onViewClicked();
      }
    });
    // WebActivity.onCreate configures this WebView right after binding, so a missing as_webview id
    // fails here first.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.as_webview, "field 'mWebView'", WebView.class);
    target.bar = Utils.findRequiredViewAsType(source, R.id.myProgressBar, "field 'bar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    WebActivity target = this.target;
    // A second unbind is rejected because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title_tv = null;
    target.mIvBack = null;
    target.mWebView = null;
    target.bar = null;

    // The listener is detached through the stored view, since mIvBack on the activity is already
    // null.
    boundAsIvBack.setOnClickListener(null);
    boundAsIvBack = null;
  }
}
