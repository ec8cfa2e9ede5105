/*
 * Links Sync2Fragment's twelve view fields to their ids in the constructor and releases them in
 * unbind. Six of the views (tv_cancel, tv_all, edit_file, cancelSearch, sync_refresh, searchFile)
 * are clickable. They are kept in private View fields and each one gets a debounced listener that
 * passes the clicked View to onViewClicked, which must tell them apart by id. The ids and field
 * names are the same as in SyncFragment_ViewBinding; only the lookup order differs, so a layout
 * change affects both bindings. unbind is allowed once and throws on a repeat.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.view.ClearEditText;

/**
 * Returned by ButterKnife.bind. Fills Sync2Fragment's @BindView fields from activity_files_fragment
 * and sends the six title-bar clicks to onViewClicked.
 */
public class Sync2Fragment_ViewBinding implements Unbinder {
  /**
   * The fragment being filled. A null value here marks the binding as already released.
   */
  private Sync2Fragment target;

  /**
   * This and the five View fields below hold the clickable views, so their listeners can be
   * removed even after the fragment's typed fields have been cleared.
   */
  private View tvCancelView;

  private View tvAllView;

  private View editFileView;

  private View cancelSearchView;

  private View syncRefreshView;

  private View searchFileView;

  /**
   * The clickable views are first found as plain Views and then cast. This keeps the uncast
   * reference for the private field and for the listener.
   */
  public Sync2Fragment_ViewBinding(final Sync2Fragment target, View source) {
    this.target = target;

    View view;
    // If file_list is missing or is not a ListView, this throws IllegalStateException, so the
    // fragment is never left half-bound without an error.
    target.fileList = Utils.findRequiredViewAsType(source, R.id.file_list, "field 'fileList'", ListView.class);
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'onViewClicked'");
    target.tvCancel = Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    tvCancelView = view;
    // The debounced listener drops clicks made on any debounced view until its posted re-enable
    // runs on the main thread. Rapid taps on different title controls therefore trigger a single
    // onViewClicked call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The same method receives all six views, so onViewClicked has to switch on p0.getId().
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_all, "field 'tvAll' and method 'onViewClicked'");
    target.tvAll = Utils.castView(view, R.id.tv_all, "field 'tvAll'", TextView.class);
    tvAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_file, "field 'editFile' and method 'onViewClicked'");
    target.editFile = Utils.castView(view, R.id.edit_file, "field 'editFile'", TextView.class);
    editFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelSearch, "field 'cancelSearch' and method 'onViewClicked'");
    target.cancelSearch = Utils.castView(view, R.id.cancelSearch, "field 'cancelSearch'", TextView.class);
    cancelSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // titleLayout is only looked up and gets no listener, so taps on the container itself are not
    // sent to onViewClicked.
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.sync_refresh, "field 'syncRefresh' and method 'onViewClicked'");
    target.syncRefresh = Utils.castView(view, R.id.sync_refresh, "field 'syncRefresh'", TextView.class);
    syncRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.noFile = Utils.findRequiredViewAsType(source, R.id.noFile, "field 'noFile'", TextView.class);
    // The view must be an instance of the app's own ClearEditText, not just any EditText.
    // Otherwise the type check fails when binding.
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.searchEdit, "field 'searchEdit'", ClearEditText.class);
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.searchLayout, "field 'searchLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.searchFile, "field 'searchFile' and method 'onViewClicked'");
    target.searchFile = Utils.castView(view, R.id.searchFile, "field 'searchFile'", ImageView.class);
    searchFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // recordView is typed as View, so the layout may use any widget class for this id.
    target.recordView = Utils.findRequiredViewAsType(source, R.id.recordView, "field 'recordView'", View.class);
  }

  @Override
  public void unbind() {
    // Copies target to a local before clearing this.target, so the loop of field resets below
    // still has the fragment.
    Sync2Fragment target = this.target;
    // Guards against a second unbind. The error is thrown before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point the fragment's fields are null. Code that runs after unbind, such as late
    // callbacks, must check them before use.
    target.fileList = null;
    target.tvCancel = null;
    target.tvAll = null;
    target.editFile = null;
    target.cancelSearch = null;
    target.titleLayout = null;
    target.syncRefresh = null;
    target.noFile = null;
    target.searchEdit = null;
    target.searchLayout = null;
    target.searchFile = null;
    target.recordView = null;

    // The anonymous listeners capture target. Removing them cuts the link from the view tree back
    // to the fragment.
    tvCancelView.setOnClickListener(null);
    tvCancelView = null;
    tvAllView.setOnClickListener(null);
    tvAllView = null;
    editFileView.setOnClickListener(null);
    editFileView = null;
    cancelSearchView.setOnClickListener(null);
    cancelSearchView = null;
    syncRefreshView.setOnClickListener(null);
    syncRefreshView = null;
    searchFileView.setOnClickListener(null);
    searchFileView = null;
  }
}
