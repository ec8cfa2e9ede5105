/*
 * Connects ScanBleBtActivity's annotated fields to views in its layout and routes clicks on next,
 * btn_conn and btn_search to onViewClicked. The one-argument constructor binds against the
 * window's decor view. unbind clears every bound field, removes the three click listeners, and may
 * run only once.
 */
package com.caltadex.philips.vtr5103.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.view.loadText.FadeInTextView;

public class ScanBleBtActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the bindings were already released.
   */
  private ScanBleBtActivity target;

  /**
   * The three clickable views are kept so unbind can remove their listeners.
   */
  private View view2131296456;

  private View view2131296306;

  private View view2131296308;

  @UiThread
  public ScanBleBtActivity_ViewBinding(ScanBleBtActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScanBleBtActivity_ViewBinding(final ScanBleBtActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description if the id is missing from the layout;
    // castView then checks the view's type.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onViewClicked'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    view2131296456 = view;
    // DebouncingOnClickListener ignores rapid repeat clicks before forwarding one to
    // onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Views without click handlers are looked up and type-checked in one call.
    target.btListView = Utils.findRequiredViewAsType(source, R.id.bt_list_view, "field 'btListView'", ListView.class);
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", FadeInTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_conn, "field 'btnConn' and method 'onViewClicked'");
    target.btnConn = Utils.castView(view, R.id.btn_conn, "field 'btnConn'", Button.class);
    view2131296306 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'onViewClicked'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    view2131296308 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.btnLayout = Utils.findRequiredViewAsType(source, R.id.btn_layout, "field 'btnLayout'", LinearLayout.class);
    target.statusLayout = Utils.findRequiredViewAsType(source, R.id.status_Layout, "field 'statusLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScanBleBtActivity target = this.target;
    // A second call throws, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next = null;
    target.btListView = null;
    target.deviceStatus = null;
    target.btnConn = null;
    target.btnSearch = null;
    target.btnLayout = null;
    target.statusLayout = null;

    // Removing the listeners stops the views from holding references back to the activity.
    view2131296456.setOnClickListener(null);
    view2131296456 = null;
    view2131296306.setOnClickListener(null);
    view2131296306 = null;
    view2131296308.setOnClickListener(null);
    view2131296308 = null;
  }
}
