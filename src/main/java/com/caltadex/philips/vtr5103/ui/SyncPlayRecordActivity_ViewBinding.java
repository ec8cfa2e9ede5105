/*
 * Connects SyncPlayRecordActivity's view fields to views found under a given root and sends clicks
 * on ten of them to the activity's onViewClicked(View). That method receives the clicked view, so
 * it can tell the ten targets apart by id. Each lookup goes through Utils.findRequiredView or
 * findRequiredViewAsType, which fail with the quoted field description when an id is absent or has
 * another type. The bound* fields keep each clickable view so unbind can detach its listener.
 * unbind clears every activity field and may run only once per binding.
 */
package com.caltadex.philips.vtr5103.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class SyncPlayRecordActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; it is set to null on unbind, and that null is how a second unbind
   * call is detected.
   */
  private SyncPlayRecordActivity target;

  /**
   * Raw view kept for each click target so unbind can still remove its listener after the
   * activity's typed field has been cleared.
   */
  private View boundImgBack;

  private View boundImgSetting;

  private View boundImgRecord;

  private View boundImgEdit;

  private View boundImgAgain;

  private View boundImgTts;

  private View boundImgSave;

  private View boundImgShare;

  private View boundEditSure;

  private View boundTranLayout;

  public SyncPlayRecordActivity_ViewBinding(SyncPlayRecordActivity target) {
    // Uses the window's decor view as the search root, so the activity must already have called
    // setContentView or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final because each anonymous click listener below captures it and calls back into
   * it.
   */
  public SyncPlayRecordActivity_ViewBinding(final SyncPlayRecordActivity target, View source) {
    this.target = target;

    View view;
    // The description string is used only to build the failure message when the id cannot be
    // found.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    boundImgBack = view;
    // Every listener here calls the same onViewClicked(View) with the clicked view, and the
    // debouncing base class guards against rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_setting, "field 'imgSetting' and method 'onViewClicked'");
    target.imgSetting = Utils.castView(view, R.id.img_setting, "field 'imgSetting'", ImageView.class);
    boundImgSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views that have no click handler are found and cast in one step and need no bound* field.
    target.resultLog = Utils.findRequiredViewAsType(source, R.id.resultLog, "field 'resultLog'", TextView.class);
    target.listview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listview'", ListView.class);
    target.modifyEt = Utils.findRequiredViewAsType(source, R.id.modify_et, "field 'modifyEt'", EditText.class);
    target.modifyLinear = Utils.findRequiredViewAsType(source, R.id.modify_linear, "field 'modifyLinear'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.img_record, "field 'imgRecord' and method 'onViewClicked'");
    target.imgRecord = Utils.castView(view, R.id.img_record, "field 'imgRecord'", ImageView.class);
    boundImgRecord = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.recordName = Utils.findRequiredViewAsType(source, R.id.recordName, "field 'recordName'", TextView.class);
    target.sbProgramPlay = Utils.findRequiredViewAsType(source, R.id.sb_program_play, "field 'sbProgramPlay'", SeekBar.class);
    target.tvTimePlay = Utils.findRequiredViewAsType(source, R.id.tv_time_play, "field 'tvTimePlay'", TextView.class);
    target.tvTimeTotal = Utils.findRequiredViewAsType(source, R.id.tv_time_total, "field 'tvTimeTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_edit, "field 'imgEdit' and method 'onViewClicked'");
    target.imgEdit = Utils.castView(view, R.id.img_edit, "field 'imgEdit'", ImageView.class);
    boundImgEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_again, "field 'imgAgain' and method 'onViewClicked'");
    target.imgAgain = Utils.castView(view, R.id.img_again, "field 'imgAgain'", ImageView.class);
    boundImgAgain = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_tts, "field 'imgTts' and method 'onViewClicked'");
    target.imgTts = Utils.castView(view, R.id.img_tts, "field 'imgTts'", ImageView.class);
    boundImgTts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_save, "field 'imgSave' and method 'onViewClicked'");
    target.imgSave = Utils.castView(view, R.id.img_save, "field 'imgSave'", ImageView.class);
    boundImgSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_share, "field 'imgShare' and method 'onViewClicked'");
    target.imgShare = Utils.castView(view, R.id.img_share, "field 'imgShare'", ImageView.class);
    boundImgShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.playLayout = Utils.findRequiredViewAsType(source, R.id.play_layout, "field 'playLayout'", LinearLayout.class);
    target.listViewLayout = Utils.findRequiredViewAsType(source, R.id.listViewLayout, "field 'listViewLayout'", LinearLayout.class);
    // editSure is cast to Button, while the other nine click targets are images or a layout.
    view = Utils.findRequiredView(source, R.id.edit_sure, "field 'editSure' and method 'onViewClicked'");
    target.editSure = Utils.castView(view, R.id.edit_sure, "field 'editSure'", Button.class);
    boundEditSure = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvOriginal = Utils.findRequiredViewAsType(source, R.id.tv_original, "field 'tvOriginal'", TextView.class);
    target.tvTranslation = Utils.findRequiredViewAsType(source, R.id.tv_translation, "field 'tvTranslation'", TextView.class);
    target.tranText = Utils.findRequiredViewAsType(source, R.id.tran_text, "field 'tranText'", EditText.class);
    // tranLayout is a LinearLayout that also acts as a click target, so it is kept in
    // boundTranLayout like the image buttons.
    view = Utils.findRequiredView(source, R.id.tran_Layout, "field 'tranLayout' and method 'onViewClicked'");
    target.tranLayout = Utils.castView(view, R.id.tran_Layout, "field 'tranLayout'", LinearLayout.class);
    boundTranLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.logLayout = Utils.findRequiredViewAsType(source, R.id.log_layout, "field 'logLayout'", LinearLayout.class);
    target.tvSyncPro = Utils.findRequiredViewAsType(source, R.id.tv_sync_pro, "field 'tvSyncPro'", TextView.class);
  }

  @Override
  public void unbind() {
    SyncPlayRecordActivity target = this.target;
    // A second unbind call on the same binding throws here instead of failing on the already-null
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped first, so this binding no longer points at the activity even
    // if a later step throws.
    this.target = null;

    target.imgBack = null;
    target.imgSetting = null;
    target.resultLog = null;
    target.listview = null;
    target.modifyEt = null;
    target.modifyLinear = null;
    target.imgRecord = null;
    target.recordName = null;
    target.sbProgramPlay = null;
    target.tvTimePlay = null;
    target.tvTimeTotal = null;
    target.imgEdit = null;
    target.imgAgain = null;
    target.imgTts = null;
    target.imgSave = null;
    target.imgShare = null;
    target.playLayout = null;
    target.listViewLayout = null;
    target.editSure = null;
    target.tvOriginal = null;
    target.tvTranslation = null;
    target.tranText = null;
    target.tranLayout = null;
    target.logLayout = null;
    target.tvSyncPro = null;

    // Removing each listener breaks the path from the view through the anonymous listener back to
    // the activity.
    boundImgBack.setOnClickListener(null);
    boundImgBack = null;
    boundImgSetting.setOnClickListener(null);
    boundImgSetting = null;
    boundImgRecord.setOnClickListener(null);
    boundImgRecord = null;
    boundImgEdit.setOnClickListener(null);
    boundImgEdit = null;
    boundImgAgain.setOnClickListener(null);
    boundImgAgain = null;
    boundImgTts.setOnClickListener(null);
    boundImgTts = null;
    boundImgSave.setOnClickListener(null);
    boundImgSave = null;
    boundImgShare.setOnClickListener(null);
    boundImgShare = null;
    boundEditSure.setOnClickListener(null);
    boundEditSure = null;
    boundTranLayout.setOnClickListener(null);
    boundTranLayout = null;
  }
}
