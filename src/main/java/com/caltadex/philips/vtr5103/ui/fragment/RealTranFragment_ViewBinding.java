/*
 * Builds the link between RealTranFragment's view fields and its layout, and undoes it later. The
 * constructor looks up thirteen views by id and stores each one in the fragment. Five of them
 * (tran_img, tran_setting, tv_save, tv_share, tv_edit) also get a debounced click listener that
 * passes the clicked View on. Because all five share one handler, onViewClicked has to tell them
 * apart by the view's id. unbind may run once after construction; a second call throws because
 * target is already null.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

/**
 * Returned by ButterKnife.bind. It fills RealTranFragment's view fields and sends every bound
 * click to onViewClicked.
 */
public class RealTranFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being filled. unbind sets this to null, and that null is how a second unbind is
   * detected.
   */
  private RealTranFragment target;

  /**
   * Keeps the clickable view itself, so unbind can still reach it to detach the listener after
   * target.tranImg has been set to null.
   */
  private View tranImgView;

  private View tranSettingView;

  private View tvSaveView;

  private View tvShareView;

  private View tvEditView;

  public RealTranFragment_ViewBinding(final RealTranFragment target, View source) {
    this.target = target;

    // Reused for each clickable view. It is looked up once and then serves the cast field, the
    // stored View field and setOnClickListener.
    View view;
    // findRequiredViewAsType throws IllegalStateException, naming the field, if the id is missing
    // from source or the view has a different class. The layout and the field types must therefore
    // stay in step.
    target.tvLog = Utils.findRequiredViewAsType(source, R.id.tv_log, "field 'tvLog'", TextView.class);
    target.listview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listview'", ListView.class);
    target.edResult = Utils.findRequiredViewAsType(source, R.id.ed_result, "field 'edResult'", EditText.class);
    target.fileRec = Utils.findRequiredViewAsType(source, R.id.file_rec, "field 'fileRec'", TextView.class);
    target.tranResult = Utils.findRequiredViewAsType(source, R.id.tran_result, "field 'tranResult'", EditText.class);
    target.tranLayout = Utils.findRequiredViewAsType(source, R.id.tran_layout, "field 'tranLayout'", LinearLayout.class);
    // The description names both the field and the method, so a missing tran_img produces an error
    // that mentions both bindings.
    view = Utils.findRequiredView(source, R.id.tran_img, "field 'tranImg' and method 'onViewClicked'");
    target.tranImg = Utils.castView(view, R.id.tran_img, "field 'tranImg'", ImageView.class);
    tranImgView = view;
    // The debounced listener ignores any further click, on this view or any other debounced view,
    // until the re-enable it posts has run on the main thread. A quick double tap therefore
    // reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the clicked view. The same call is made for all five views, so the branching has
        // to happen in onViewClicked.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tran_setting, "field 'tranSetting' and method 'onViewClicked'");
    target.tranSetting = Utils.castView(view, R.id.tran_setting, "field 'tranSetting'", TextView.class);
    tranSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvFrom = Utils.findRequiredViewAsType(source, R.id.tv_from, "field 'tvFrom'", TextView.class);
    target.tvTo = Utils.findRequiredViewAsType(source, R.id.tv_to, "field 'tvTo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_save, "field 'tvSave' and method 'onViewClicked'");
    target.tvSave = Utils.castView(view, R.id.tv_save, "field 'tvSave'", TextView.class);
    tvSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_share, "field 'tvShare' and method 'onViewClicked'");
    target.tvShare = Utils.castView(view, R.id.tv_share, "field 'tvShare'", TextView.class);
    tvShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_edit, "field 'tvEdit' and method 'onViewClicked'");
    target.tvEdit = Utils.castView(view, R.id.tv_edit, "field 'tvEdit'", TextView.class);
    tvEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Takes a local copy so the fragment's fields can still be cleared after this.target has been
    // set to null.
    RealTranFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the fragment's references to a view tree that may already be
    // destroyed. Any use of these fields after unbind throws NullPointerException.
    target.tvLog = null;
    target.listview = null;
    target.edResult = null;
    target.fileRec = null;
    target.tranResult = null;
    target.tranLayout = null;
    target.tranImg = null;
    target.tranSetting = null;
    target.tvFrom = null;
    target.tvTo = null;
    target.tvSave = null;
    target.tvShare = null;
    target.tvEdit = null;

    // Each anonymous listener holds on to target. Removing the listeners stops the views from
    // keeping the fragment reachable.
    tranImgView.setOnClickListener(null);
    tranImgView = null;
    tranSettingView.setOnClickListener(null);
    tranSettingView = null;
    tvSaveView.setOnClickListener(null);
    tvSaveView = null;
    tvShareView.setOnClickListener(null);
    tvShareView = null;
    tvEditView.setOnClickListener(null);
    tvEditView = null;
  }
}
