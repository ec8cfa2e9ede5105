/*
 * Looks up each of FileFragment's views by id in the source view it is given, casts it and stores
 * it on the fragment. Five clickable views also get a DebouncingOnClickListener that passes the
 * clicked view to onViewClicked. Those five are held privately as well, so unbind can remove their
 * listeners. unbind nulls all thirteen fragment fields and can run only once.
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
 * Returned by ButterKnife.bind. It fills FileFragment's view fields from activity_files_fragment
 * and sends the clicks on cancelSearch, edit_file, searchFile, tv_all and tv_cancel to
 * onViewClicked.
 */
public class FileFragment_ViewBinding implements Unbinder {
  /**
   * Not null while bound. unbind nulls it and checks it to refuse a second call.
   */
  private FileFragment target;

  /**
   * The clickable views are kept here so unbind can detach their listeners.
   */
  private View editFileView;

  private View tvAllView;

  private View tvCancelView;

  private View searchFileView;

  private View cancelSearchView;

  /**
   * There is only this two-argument form, so the caller must pass a root view that already
   * contains every id looked up here.
   */
  public FileFragment_ViewBinding(final FileFragment target, View source) {
    this.target = target;

    View view;
    // A missing id throws an exception naming the field and the method, and the fragment's view
    // setup fails with it.
    view = Utils.findRequiredView(source, R.id.edit_file, "field 'editFile' and method 'onViewClicked'");
    target.editFile = Utils.castView(view, R.id.edit_file, "field 'editFile'", TextView.class);
    editFileView = view;
    // The debouncing listener drops a second click that lands before its posted re-enable runs, so
    // a double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is forwarded so onViewClicked can branch on its id among the five
        // clickable views.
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
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'onViewClicked'");
    target.tvCancel = Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    tvCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The sync, empty-list and search views are bound without listeners. findRequiredViewAsType
    // checks both that the id exists and that the view has the expected type.
    target.syncRefresh = Utils.findRequiredViewAsType(source, R.id.sync_refresh, "field 'syncRefresh'", TextView.class);
    target.noFile = Utils.findRequiredViewAsType(source, R.id.noFile, "field 'noFile'", TextView.class);
    // searchEdit is cast to the app's ClearEditText, so the layout must declare that class or a
    // subclass at this id.
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.searchEdit, "field 'searchEdit'", ClearEditText.class);
    target.fileList = Utils.findRequiredViewAsType(source, R.id.file_list, "field 'fileList'", ListView.class);
    // The search icon gets the same lookup, cast, keep and listen steps as the title-bar views
    // above.
    view = Utils.findRequiredView(source, R.id.searchFile, "field 'searchFile' and method 'onViewClicked'");
    target.searchFile = Utils.castView(view, R.id.searchFile, "field 'searchFile'", ImageView.class);
    searchFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.searchLayout, "field 'searchLayout'", LinearLayout.class);
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", RelativeLayout.class);
    // cancelSearch is the fifth and last clickable view, and it also routes to onViewClicked.
    view = Utils.findRequiredView(source, R.id.cancelSearch, "field 'cancelSearch' and method 'onViewClicked'");
    target.cancelSearch = Utils.castView(view, R.id.cancelSearch, "field 'cancelSearch'", TextView.class);
    cancelSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // recordView is kept as a plain View with no cast, so any view type in the layout fits here.
    target.recordView = Utils.findRequiredView(source, R.id.recordView, "field 'recordView'");
  }

  @Override
  public void unbind() {
    FileFragment target = this.target;
    // Throws if unbind already ran, since target is then null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fragment code that reads these fields after unbind gets null.
    target.editFile = null;
    target.tvAll = null;
    target.tvCancel = null;
    target.syncRefresh = null;
    target.noFile = null;
    target.searchEdit = null;
    target.fileList = null;
    target.searchFile = null;
    target.searchLayout = null;
    target.titleLayout = null;
    target.refreshLayout = null;
    target.cancelSearch = null;
    target.recordView = null;

    // The listeners are removed so that views which stay alive no longer call back into the
    // fragment.
    editFileView.setOnClickListener(null);
    editFileView = null;
    tvAllView.setOnClickListener(null);
    tvAllView = null;
    tvCancelView.setOnClickListener(null);
    tvCancelView = null;
    searchFileView.setOnClickListener(null);
    searchFileView = null;
    cancelSearchView.setOnClickListener(null);
    cancelSearchView = null;
  }
}
