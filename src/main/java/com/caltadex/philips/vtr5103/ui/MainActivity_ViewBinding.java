/*
 * Binds MainActivity's view pager and bottom navigation view into its fields, and throws if either
 * is missing or of another type. No click handling is set, so unbind only nulls the two fields.
 */
package com.caltadex.philips.vtr5103.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Binds against the window's decor view, which holds the content view once it is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    target.bottomnavigationview = Utils.findRequiredViewAsType(source, R.id.bottomnavigationview, "field 'bottomnavigationview'", BottomNavigationView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a repeated unbind throw the IllegalStateException above.
    this.target = null;

    target.viewpager = null;
    target.bottomnavigationview = null;
  }
}
