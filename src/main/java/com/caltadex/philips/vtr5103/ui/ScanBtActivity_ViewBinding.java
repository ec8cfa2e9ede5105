/*
 * Binds ScanBtActivity's view fields by resource id and routes clicks on the next, connect and
 * search views to its onViewClicked. The constructor fills every field in one pass and keeps the
 * three clickable views so unbind can detach their listeners. unbind clears all of it and may run
 * only once per binding.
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

public class ScanBtActivity_ViewBinding implements Unbinder {
  private ScanBtActivity target;

  private View nextView;
  private View btnConnView;
  private View btnSearchView;

  @UiThread
  public ScanBtActivity_ViewBinding(ScanBtActivity target) {
    // Uses the window's decor view as the search root, so the layout must already be set, as
    // onCreate does before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScanBtActivity_ViewBinding(final ScanBtActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the id is absent from the layout;
    // castView then checks the view's type.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onViewClicked'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    nextView = view;
    // DebouncingOnClickListener suppresses a rapid repeat click, so a quick double tap reaches
    // onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Views without click handling are looked up and cast in a single step.
    target.btListView = Utils.findRequiredViewAsType(source, R.id.bt_list_view, "field 'btListView'", ListView.class);
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", FadeInTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_conn, "field 'btnConn' and method 'onViewClicked'");
    target.btnConn = Utils.castView(view, R.id.btn_conn, "field 'btnConn'", Button.class);
    btnConnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'onViewClicked'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    btnSearchView = view;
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
    ScanBtActivity target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next = null;
    target.btListView = null;
    target.deviceStatus = null;
    target.btnConn = null;
    target.btnSearch = null;
    target.btnLayout = null;
    target.statusLayout = null;

    // Removing the listeners stops these views from keeping references to the activity through the
    // click handlers.
    nextView.setOnClickListener(null);
    nextView = null;
    btnConnView.setOnClickListener(null);
    btnConnView = null;
    btnSearchView.setOnClickListener(null);
    btnSearchView = null;
  }
}
