/*
 * Binds AboutActivity's views and clicks. The constructor finds each required view under the root,
 * casts it into the activity's field where one exists, and sets a debouncing listener that calls
 * target.OnClick. Each clicked view is also kept in a private field so unbind can strip its
 * listener. unbind nulls the activity's fields and these private fields, and may run only once.
 */
package com.caltadex.philips.vtr5103.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View asIvBackView;

  private View termsView;

  private View privacyView;

  private View licensesView;

  private View logoView;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from source, and castView throws when the view
    // is not an ImageView. The quoted text names the field and method in that message.
    view = Utils.findRequiredView(source, R.id.as_iv_back, "field 'asIvBack' and method 'OnClick'");
    target.asIvBack = Utils.castView(view, R.id.as_iv_back, "field 'asIvBack'", ImageView.class);
    asIvBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All five listeners call the same OnClick, which tells the views apart by getId.
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.terms, "field 'terms' and method 'OnClick'");
    target.terms = Utils.castView(view, R.id.terms, "field 'terms'", LinearLayout.class);
    termsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy, "field 'privacy' and method 'OnClick'");
    target.privacy = Utils.castView(view, R.id.privacy, "field 'privacy'", LinearLayout.class);
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.licenses, "field 'licenses' and method 'OnClick'");
    target.licenses = Utils.castView(view, R.id.licenses, "field 'licenses'", LinearLayout.class);
    licensesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    // The logo has no field in AboutActivity, so only logoView keeps it, and only for listener
    // removal.
    view = Utils.findRequiredView(source, R.id.img_logo, "method 'OnClick'");
    logoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of running on already nulled
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.asIvBack = null;
    target.terms = null;
    target.privacy = null;
    target.licenses = null;

    // Each listener captures target, so removing it stops the views from holding the activity
    // after unbind.
    asIvBackView.setOnClickListener(null);
    asIvBackView = null;
    termsView.setOnClickListener(null);
    termsView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
    licensesView.setOnClickListener(null);
    licensesView = null;
    logoView.setOnClickListener(null);
    logoView = null;
  }
}
