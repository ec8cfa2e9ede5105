/*
 * Connects RecordingFragment to its inflated layout using ButterKnife: the constructor looks up
 * each required view by id, stores it in the fragment's fields, and gives five of them click
 * listeners that forward to onViewClicked. unbind undoes all of this exactly once, clearing the
 * fragment's view fields and removing the listeners. Any later call throws.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

public class RecordingFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null to tell that the bindings are
   * already cleared.
   */
  private RecordingFragment target;

  /**
   * The clickable views are kept here so unbind can remove their listeners after the fragment's
   * own fields have been set to null.
   */
  private View settingTvView;

  private View deviceTvView;

  private View imgRecordStartView;

  private View imgRecordStopView;

  private View testView;

  /**
   * Every lookup is required, so a layout missing any of these ids fails here and names the field
   * involved.
   */
  public RecordingFragment_ViewBinding(final RecordingFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.setting_tv, "field 'settingTv' and method 'onViewClicked'");
    target.settingTv = Utils.castView(view, R.id.setting_tv, "field 'settingTv'", TextView.class);
    settingTvView = view;
    // DebouncingOnClickListener routes the click to onViewClicked, which tells the buttons apart
    // by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.device_tv, "field 'deviceTv' and method 'onViewClicked'");
    target.deviceTv = Utils.castView(view, R.id.device_tv, "field 'deviceTv'", TextView.class);
    deviceTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Views that are only displayed are looked up and cast in one step and get no listener.
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", TextView.class);
    target.recordingRing = Utils.findRequiredViewAsType(source, R.id.recording_ring, "field 'recordingRing'", ImageView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'timeTv'", TextView.class);
    target.layoutRecording = Utils.findRequiredViewAsType(source, R.id.layout_recording, "field 'layoutRecording'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.img_record_start, "field 'imgRecordStart' and method 'onViewClicked'");
    target.imgRecordStart = Utils.castView(view, R.id.img_record_start, "field 'imgRecordStart'", ImageView.class);
    imgRecordStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.recordLeft = Utils.findRequiredViewAsType(source, R.id.record_left, "field 'recordLeft'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_record_stop, "field 'imgRecordStop' and method 'onViewClicked'");
    target.imgRecordStop = Utils.castView(view, R.id.img_record_stop, "field 'imgRecordStop'", ImageView.class);
    imgRecordStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.recordRight = Utils.findRequiredViewAsType(source, R.id.record_right, "field 'recordRight'", TextView.class);
    view = Utils.findRequiredView(source, R.id.test, "field 'test' and method 'onViewClicked'");
    target.test = Utils.castView(view, R.id.test, "field 'test'", TextView.class);
    testView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.btElectric = Utils.findRequiredViewAsType(source, R.id.btElectric, "field 'btElectric'", ImageView.class);
    target.statusLayout = Utils.findRequiredViewAsType(source, R.id.status_layout, "field 'statusLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    RecordingFragment target = this.target;
    // A second call throws instead of silently doing nothing, since the target has already been
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a repeat call fails at the null check above even
    // if something below throws.
    this.target = null;

    target.settingTv = null;
    target.deviceTv = null;
    target.deviceStatus = null;
    target.recordingRing = null;
    target.timeTv = null;
    target.layoutRecording = null;
    target.imgRecordStart = null;
    target.recordLeft = null;
    target.imgRecordStop = null;
    target.recordRight = null;
    target.test = null;
    target.btElectric = null;
    target.statusLayout = null;

    // Removing listeners stops a late click from calling onViewClicked on a fragment whose view
    // fields are now null.
    settingTvView.setOnClickListener(null);
    settingTvView = null;
    deviceTvView.setOnClickListener(null);
    deviceTvView = null;
    imgRecordStartView.setOnClickListener(null);
    imgRecordStartView = null;
    imgRecordStopView.setOnClickListener(null);
    imgRecordStopView = null;
    testView.setOnClickListener(null);
    testView = null;
  }
}
