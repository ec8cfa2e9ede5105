/*
 * Binds PlayRecordActivity's 26 view fields and routes clicks on ten of them to onViewClicked. The
 * constructor walks the layout ids in order. Each clickable view is found, cast into its field,
 * given a debouncing listener and kept in a private field, while the other sixteen are only found
 * and cast. unbind nulls every activity field, then removes and drops each stored listener view,
 * and throws if run twice. A lookup throws on the first missing or mistyped view, leaving the
 * views before it already assigned.
 */
package com.caltadex.philips.vtr5103.ui;

import android.support.annotation.UiThread;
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

public class PlayRecordActivity_ViewBinding implements Unbinder {
  /**
   * target is set in the constructor and cleared first in unbind; a null here marks the bindings
   * as cleared.
   */
  private PlayRecordActivity target;

  /**
   * The ten private View fields hold only the clickable views, so unbind can detach their
   * listeners. Views without a listener need no entry here.
   */
  private View imgBackView;

  private View imgSettingView;

  private View imgRecordView;

  private View imgEditView;

  private View imgAgainView;

  private View imgTtsView;

  private View imgSaveView;

  private View imgShareView;

  private View editSureView;

  private View tranLayoutView;

  @UiThread
  public PlayRecordActivity_ViewBinding(PlayRecordActivity target) {
    // The decor view is used as the root, so the layout must be set before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final so the anonymous listeners can call it, and source must contain every id
   * looked up below.
   */
  @UiThread
  public PlayRecordActivity_ViewBinding(final PlayRecordActivity target, View source) {
    this.target = target;

    View view;
    // The quoted description names the field and handler, and appears in the exception when the
    // view is missing or is not an ImageView.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All ten listeners call the same onViewClicked with the clicked view, so the activity
        // must switch on its id to tell them apart.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_setting, "field 'imgSetting' and method 'onViewClicked'");
    target.imgSetting = Utils.castView(view, R.id.img_setting, "field 'imgSetting'", ImageView.class);
    imgSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // findRequiredViewAsType does the lookup and cast in one call, for views that are bound
    // without a listener.
    target.resultLog = Utils.findRequiredViewAsType(source, R.id.resultLog, "field 'resultLog'", TextView.class);
    target.listview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listview'", ListView.class);
    target.modifyEt = Utils.findRequiredViewAsType(source, R.id.modify_et, "field 'modifyEt'", EditText.class);
    target.modifyLinear = Utils.findRequiredViewAsType(source, R.id.modify_linear, "field 'modifyLinear'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.img_record, "field 'imgRecord' and method 'onViewClicked'");
    target.imgRecord = Utils.castView(view, R.id.img_record, "field 'imgRecord'", ImageView.class);
    imgRecordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.recordName = Utils.findRequiredViewAsType(source, R.id.recordName, "field 'recordName'", TextView.class);
    // The SeekBar is bound with no listener here, so any change listener has to be set by the
    // activity itself.
    target.sbProgramPlay = Utils.findRequiredViewAsType(source, R.id.sb_program_play, "field 'sbProgramPlay'", SeekBar.class);
    target.tvTimePlay = Utils.findRequiredViewAsType(source, R.id.tv_time_play, "field 'tvTimePlay'", TextView.class);
    target.tvTimeTotal = Utils.findRequiredViewAsType(source, R.id.tv_time_total, "field 'tvTimeTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_edit, "field 'imgEdit' and method 'onViewClicked'");
    target.imgEdit = Utils.castView(view, R.id.img_edit, "field 'imgEdit'", ImageView.class);
    imgEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_again, "field 'imgAgain' and method 'onViewClicked'");
    target.imgAgain = Utils.castView(view, R.id.img_again, "field 'imgAgain'", ImageView.class);
    imgAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_tts, "field 'imgTts' and method 'onViewClicked'");
    target.imgTts = Utils.castView(view, R.id.img_tts, "field 'imgTts'", ImageView.class);
    imgTtsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_save, "field 'imgSave' and method 'onViewClicked'");
    target.imgSave = Utils.castView(view, R.id.img_save, "field 'imgSave'", ImageView.class);
    imgSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_share, "field 'imgShare' and method 'onViewClicked'");
    target.imgShare = Utils.castView(view, R.id.img_share, "field 'imgShare'", ImageView.class);
    imgShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.playLayout = Utils.findRequiredViewAsType(source, R.id.play_layout, "field 'playLayout'", LinearLayout.class);
    target.listViewLayout = Utils.findRequiredViewAsType(source, R.id.listViewLayout, "field 'listViewLayout'", LinearLayout.class);
    // editSure is the only Button bound here, and its click goes to the same onViewClicked as the
    // image icons.
    view = Utils.findRequiredView(source, R.id.edit_sure, "field 'editSure' and method 'onViewClicked'");
    target.editSure = Utils.castView(view, R.id.edit_sure, "field 'editSure'", Button.class);
    editSureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvOriginal = Utils.findRequiredViewAsType(source, R.id.tv_original, "field 'tvOriginal'", TextView.class);
    target.tvTranslation = Utils.findRequiredViewAsType(source, R.id.tv_translation, "field 'tvTranslation'", TextView.class);
    target.tranText = Utils.findRequiredViewAsType(source, R.id.tran_text, "field 'tranText'", EditText.class);
    // The container itself takes clicks, so the listener goes on this LinearLayout rather than on
    // a child view.
    view = Utils.findRequiredView(source, R.id.tran_Layout, "field 'tranLayout' and method 'onViewClicked'");
    target.tranLayout = Utils.castView(view, R.id.tran_Layout, "field 'tranLayout'", LinearLayout.class);
    tranLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.logLayout = Utils.findRequiredViewAsType(source, R.id.log_layout, "field 'logLayout'", LinearLayout.class);
    target.tvSyncPro = Utils.findRequiredViewAsType(source, R.id.tv_sync_pro, "field 'tvSyncPro'", TextView.class);
    target.recText = Utils.findRequiredViewAsType(source, R.id.rec_text, "field 'recText'", EditText.class);
  }

  @Override
  public void unbind() {
    PlayRecordActivity target = this.target;
    // A second unbind finds target null and throws here, so callers must unbind exactly once per
    // bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All 26 activity fields are nulled, clickable or not, so the activity keeps no view reference
    // after unbind.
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
    target.recText = null;

    // Listeners are removed because each anonymous listener captures target. Without this, the
    // views would keep the activity reachable after unbind.
    imgBackView.setOnClickListener(null);
    imgBackView = null;
    imgSettingView.setOnClickListener(null);
    imgSettingView = null;
    imgRecordView.setOnClickListener(null);
    imgRecordView = null;
    imgEditView.setOnClickListener(null);
    imgEditView = null;
    imgAgainView.setOnClickListener(null);
    imgAgainView = null;
    imgTtsView.setOnClickListener(null);
    imgTtsView = null;
    imgSaveView.setOnClickListener(null);
    imgSaveView = null;
    imgShareView.setOnClickListener(null);
    imgShareView = null;
    editSureView.setOnClickListener(null);
    editSureView = null;
    tranLayoutView.setOnClickListener(null);
    tranLayoutView = null;
  }
}
