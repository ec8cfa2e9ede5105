/*
 * Binds SettingActivity's views by id. Each required view is looked up in the source view, cast to
 * its field type and stored on the activity. Eleven of them also get a DebouncingOnClickListener
 * that passes the clicked view to target.onViewClicked, and those eleven are also held in private
 * fields so unbind can detach their listeners. unbind clears every bound field on the activity and
 * can run only once; a second call throws IllegalStateException.
 */
package com.caltadex.philips.vtr5103.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.philips.vtr5103.R;

/**
 * Finds the Settings views, stores them in the activity's @BindView fields and sends the clicks of
 * the @OnClick ids to SettingActivity.onViewClicked, which tells them apart by id.
 */
public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Not null while bound. unbind sets it to null and uses that as its already-cleared check.
   */
  private SettingActivity target;

  /**
   * This field and the View fields below it exist only so unbind can remove each listener. The
   * same views also sit in the activity's fields, which unbind nulls separately.
   */
  private View layoutSwitchView;

  private View layoutRecordQualityView;

  private View layoutRecordTypeView;

  private View layoutPlayView;

  private View layoutBackLightView;

  private View layoutTimeView;

  private View layoutAboutView;

  private View layoutAppGuideView;

  private View layoutAppUpdateView;

  private View disDevicesView;

  private View imgBackView;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // Binds against the window's decor view, so this must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * findRequiredView and findRequiredViewAsType throw an exception naming the field when an id is
   * missing from source. So the layout has to contain every id bound here, or the activity fails
   * while it is being created.
   */
  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // The description string is used only in the error message when the id is absent.
    view = Utils.findRequiredView(source, R.id.layout_switch, "field 'layoutSwitch' and method 'onViewClicked'");
    // castView also fails when the view at this id is not a LinearLayout, so a type change in the
    // layout must be matched by the field type in SettingActivity.
    target.layoutSwitch = Utils.castView(view, R.id.layout_switch, "field 'layoutSwitch'", LinearLayout.class);
    layoutSwitchView = view;
    // The debouncing listener drops a click that arrives before the main thread has run the
    // re-enable step it posted, so a quick double tap reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed through, so the single handler can tell the eleven rows and
        // buttons apart by getId.
        target.onViewClicked(p0);
      }
    });
    // Display-only views get no listener and no private field, and unbind only nulls them on the
    // activity.
    target.lightTime = Utils.findRequiredViewAsType(source, R.id.lighttime, "field 'lightTime'", TextView.class);
    target.recordType = Utils.findRequiredViewAsType(source, R.id.recordtype, "field 'recordType'", TextView.class);
    target.playType = Utils.findRequiredViewAsType(source, R.id.play_type, "field 'playType'", TextView.class);
    target.versionName = Utils.findRequiredViewAsType(source, R.id.version_name, "field 'versionName'", TextView.class);
    // The record-quality row follows the same steps (find, cast to RelativeLayout, keep, listen),
    // as do the record-type, play, back-light, time, about, guide and update rows below.
    view = Utils.findRequiredView(source, R.id.layout_record_quality, "field 'layoutRecordQuality' and method 'onViewClicked'");
    target.layoutRecordQuality = Utils.castView(view, R.id.layout_record_quality, "field 'layoutRecordQuality'", RelativeLayout.class);
    layoutRecordQualityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.recordQuality = Utils.findRequiredViewAsType(source, R.id.recordquality, "field 'recordQuality'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_record_type, "field 'layoutRecordType' and method 'onViewClicked'");
    target.layoutRecordType = Utils.castView(view, R.id.layout_record_type, "field 'layoutRecordType'", RelativeLayout.class);
    layoutRecordTypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Each row is looked up on its own, so the order of these blocks has no effect on the result.
    view = Utils.findRequiredView(source, R.id.layout_play, "field 'layoutPlay' and method 'onViewClicked'");
    target.layoutPlay = Utils.castView(view, R.id.layout_play, "field 'layoutPlay'", RelativeLayout.class);
    layoutPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_back_light, "field 'layoutBackLight' and method 'onViewClicked'");
    target.layoutBackLight = Utils.castView(view, R.id.layout_back_light, "field 'layoutBackLight'", RelativeLayout.class);
    layoutBackLightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_time, "field 'layoutTime' and method 'onViewClicked'");
    target.layoutTime = Utils.castView(view, R.id.layout_time, "field 'layoutTime'", RelativeLayout.class);
    layoutTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_about, "field 'layoutAbout' and method 'onViewClicked'");
    target.layoutAbout = Utils.castView(view, R.id.layout_about, "field 'layoutAbout'", RelativeLayout.class);
    layoutAboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // deviceSize is another display-only TextView, set in the middle of the clickable rows.
    target.deviceSize = Utils.findRequiredViewAsType(source, R.id.device_size, "field 'deviceSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_app_guide, "field 'layoutAppGuide' and method 'onViewClicked'");
    target.layoutAppGuide = Utils.castView(view, R.id.layout_app_guide, "field 'layoutAppGuide'", RelativeLayout.class);
    layoutAppGuideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_app_update, "field 'layoutAppUpdate' and method 'onViewClicked'");
    target.layoutAppUpdate = Utils.castView(view, R.id.layout_app_update, "field 'layoutAppUpdate'", RelativeLayout.class);
    layoutAppUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // This is the only view cast to Button, so its layout entry must be a Button or a subclass of
    // it.
    view = Utils.findRequiredView(source, R.id.dis_devices, "field 'disDevices' and method 'onViewClicked'");
    target.disDevices = Utils.castView(view, R.id.dis_devices, "field 'disDevices'", Button.class);
    disDevicesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The back icon goes to the same handler as the rows, so onViewClicked must match its id too.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    imgBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // layoutLight, imgOn and imgOff are bound without a click listener in this class.
    target.layoutLight = Utils.findRequiredViewAsType(source, R.id.layout_light, "field 'layoutLight'", RelativeLayout.class);
    target.imgOn = Utils.findRequiredViewAsType(source, R.id.img_on, "field 'imgOn'", ImageView.class);
    target.imgOff = Utils.findRequiredViewAsType(source, R.id.img_off, "field 'imgOff'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is copied into a local before this.target is cleared, so the fields can still be
    // reached below.
    SettingActivity target = this.target;
    // A second unbind throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any use of these fields in SettingActivity gets null, so code that runs after
    // unbind must not touch them.
    target.layoutSwitch = null;
    target.lightTime = null;
    target.recordType = null;
    target.playType = null;
    target.versionName = null;
    target.layoutRecordQuality = null;
    target.recordQuality = null;
    target.layoutRecordType = null;
    target.layoutPlay = null;
    target.layoutBackLight = null;
    target.layoutTime = null;
    target.layoutAbout = null;
    target.deviceSize = null;
    target.layoutAppGuide = null;
    target.layoutAppUpdate = null;
    target.disDevices = null;
    target.imgBack = null;
    target.layoutLight = null;
    target.imgOn = null;
    target.imgOff = null;

    // Each listener is removed before the reference is dropped, so a late click on a view that is
    // still attached no longer reaches the activity.
    layoutSwitchView.setOnClickListener(null);
    layoutSwitchView = null;
    layoutRecordQualityView.setOnClickListener(null);
    layoutRecordQualityView = null;
    layoutRecordTypeView.setOnClickListener(null);
    layoutRecordTypeView = null;
    layoutPlayView.setOnClickListener(null);
    layoutPlayView = null;
    layoutBackLightView.setOnClickListener(null);
    layoutBackLightView = null;
    layoutTimeView.setOnClickListener(null);
    layoutTimeView = null;
    layoutAboutView.setOnClickListener(null);
    layoutAboutView = null;
    layoutAppGuideView.setOnClickListener(null);
    layoutAppGuideView = null;
    layoutAppUpdateView.setOnClickListener(null);
    layoutAppUpdateView = null;
    disDevicesView.setOnClickListener(null);
    disDevicesView = null;
    imgBackView.setOnClickListener(null);
    imgBackView = null;
  }
}
