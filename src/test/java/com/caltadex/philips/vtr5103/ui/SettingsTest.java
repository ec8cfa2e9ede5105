/*
 * Checks the settings screen against RecorderStandIn: before each test openSettings connects
 * through the scan list and opens SettingActivity, waiting until the recorder's space is shown.
 * Every activity a test opens goes into opened, newest first, and tearDown drops a live link,
 * waits if a recording was made, then destroys them all with main last. Settings change by tapping
 * a row and then the matching text in the sheet it opens, found by a depth-first search of its
 * views, with success read from the setting_success toast. Timeouts are reached by moving the main
 * looper's clock with ShadowLooper.
 */
package com.caltadex.philips.vtr5103.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.service.BtService;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import standin.AppLauncher;
import standin.RecorderStandIn;

/**
 * Settings as the app opens it (Record page, setting_tv) with the recorder stand-in connected:
 * reading the recorder's settings, changing each one, disconnecting, the guide, About with its
 * pages and the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private SettingActivity settings;
    /**
     * The order tearDown destroys activities in; open inserts at the front so the newest goes
     * first.
     */
    private final List<Activity> opened = new ArrayList<>();
    /** A recording was started: its file is written and the file list reloaded after it stops. */
    private boolean recorded;

    /** Starts the app, connects the recorder from the scan screen and opens Settings from the Record page. */
    @Before
    public void openSettings() throws Exception {
        main = (MainActivity) AppLauncher.launch();
        // Opened through open so tearDown destroys the scan screen too.
        final Activity scan = open(main);
        final ListView list = scan.findViewById(R.id.bt_list_view);
        RecorderStandIn.waitFor("the recorder in the scan list", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // The list may have no adapter yet, hence the null check.
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        shadowOf(list).performItemClick(0);
        // Connected once the app has set the recorder's clock.
        RecorderStandIn.waitFor("the connection", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return scan.isFinishing() && SharedPreferencesUtils.getSyncTime();
            }
        });
        main.findViewById(R.id.setting_tv).performClick();
        settings = (SettingActivity) open(main);
        RecorderStandIn.waitFor("the recorder's space", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // Text in deviceSize marks the space answer as shown.
                return settings.deviceSize.getText().length() > 0;
            }
        });
        // Toasts raised while connecting are cleared so tests reading the latest toast see only
        // their own.
        ShadowToast.reset();
    }

    private Activity open(Activity from) {
        Activity next = AppLauncher.follow(from);
        opened.add(0, next);
        return next;
    }

    @After
    public void tearDown() {
        // A link still up is dropped so that BtService's threads end.
        if (RecorderStandIn.isConnected()) {
            RecorderStandIn.goAway();
            RecorderStandIn.waitFor("the link to drop", 5000, new RecorderStandIn.Condition() {
                @Override
                public boolean met() {
                    return !PlusConstant.isConnection;
                }
            });
        }
        if (recorded) {
            // Lets the saved recording reach the file list while its page still exists.
            final long end = System.currentTimeMillis() + 1500;
            RecorderStandIn.waitFor("the recording saved", 3000, new RecorderStandIn.Condition() {
                @Override
                public boolean met() {
                    return System.currentTimeMillis() > end;
                }
            });
        }
        opened.add(main);
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        for (Activity a : opened) {
            if (a != null && !a.isDestroyed()) {
                ins.callActivityOnPause(a);
                ins.callActivityOnStop(a);
                ins.callActivityOnDestroy(a);
            }
        }
        AppLauncher.shutdown();
        Logger.setEnable(false);
    }

    private void waitForToast(final String text) {
        // Only the latest toast is looked at, so an earlier identical one satisfies the wait
        // unless ShadowToast.reset ran first.
        RecorderStandIn.waitFor("toast " + text, 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Taps the row, then the entry showing text in the sheet it opens. */
    private void tapSheet(int row, String text) {
        settings.findViewById(row).performClick();
        // The looper is drained so the sheet the click posts is shown before getLatestDialog reads
        // it; on failure the assertion message is the text sought.
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(text, clickText(sheet.getWindow().getDecorView(), text));
    }

    /** Chooses an entry of the row's sheet and waits for the recorder's answer. */
    private void choose(int row, String text) {
        // Reset first so a setting_success toast from an earlier choice cannot end the wait early.
        ShadowToast.reset();
        tapSheet(row, text);
        waitForToast(settings.getString(R.string.setting_success));
    }

    private static boolean clickText(View view, String text) {
        // Depth-first: the first TextView whose characters equal text is clicked and
        // performClick's result returned, true only if a listener ran; a match with no listener
        // returns false and the search moves on to later views. contentEquals also matches styled
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opening Settings asks for APP&SET and APP&SPACE and shows the recorder's answers. */
    @Test
    public void openingShowsTheRecordersSettingsAndSpace() {
        assertTrue(RecorderStandIn.received("APP&SET"));
        assertTrue(RecorderStandIn.received("APP&SPACE"));
        // The stand-in starts with LED on, backlight 30 s, meeting scene, shuffle, medium quality.
        assertEquals("中", settings.recordQuality.getText().toString());
        assertEquals("会议", settings.recordType.getText().toString());
        assertEquals("30秒", settings.lightTime.getText().toString());
        assertEquals("随机播放", settings.playType.getText().toString());
        assertEquals(View.VISIBLE, settings.imgOn.getVisibility());
        assertEquals(View.GONE, settings.imgOff.getVisibility());
        assertEquals("0M/3700M", settings.deviceSize.getText().toString());
        assertEquals("1.0.0", settings.versionName.getText().toString());
    }

    /** Each setting sends its command; the answer saves and shows it, each under its own key. */
    @Test
    public void eachSettingIsSentSavedAndShown() {
        // Each choose waits for setting_success before the next row, so answers cannot overlap.
        choose(R.id.layout_record_quality, "高");
        assertTrue(RecorderStandIn.received("APP&HIGH"));
        assertEquals("高", settings.recordQuality.getText().toString());
        assertEquals(2, SharedPreferencesUtils.getRecordQuality());

        choose(R.id.layout_record_type, "教学");
        assertTrue(RecorderStandIn.received("APP&TEAC"));
        assertEquals("教学", settings.recordType.getText().toString());
        assertEquals(4, SharedPreferencesUtils.getRecordType());

        choose(R.id.layout_play, "单曲播放");
        assertTrue(RecorderStandIn.received("APP&SING"));
        assertEquals("单曲播放", settings.playType.getText().toString());
        assertEquals(3, SharedPreferencesUtils.getPlayType());

        choose(R.id.layout_back_light, "15秒");
        // The backlight and LED commands carry their value after a second ampersand and are
        // checked as exact strings in the log.
        assertTrue(RecorderStandIn.commands().contains("APP&LIGHT&15"));
        assertEquals("15秒", settings.lightTime.getText().toString());
        assertEquals(1, SharedPreferencesUtils.getMinuteItem());
        // The backlight answer leaves the play mode alone.
        assertEquals(3, SharedPreferencesUtils.getPlayType());

        ShadowToast.reset();
        // This row toggles with no sheet; from on it sends APP&LED&0 and shows imgOff.
        settings.findViewById(R.id.layout_switch).performClick();
        waitForToast(settings.getString(R.string.setting_success));
        assertTrue(RecorderStandIn.commands().contains("APP&LED&0"));
        assertEquals(View.VISIBLE, settings.imgOff.getVisibility());
        assertFalse(SharedPreferencesUtils.getShutdown());

        ShadowToast.reset();
        // Cleared so the log holds only what layout_time sends.
        RecorderStandIn.clearCommands();
        settings.findViewById(R.id.layout_time).performClick();
        waitForToast(settings.getString(R.string.setting_success));
        assertTrue(RecorderStandIn.received("APP&T"));

        // A new Settings screen shows the saved values until the recorder answers.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).create().get();
        opened.add(again);
        assertEquals("15秒", again.lightTime.getText().toString());
        assertEquals("单曲播放", again.playType.getText().toString());
    }

    /** No answer within 3 s: the loading dialog closes with the send error. */
    @Test
    public void unansweredSettingShowsTheSendError() {
        // Answering is off before the tap so APP&DIR gets no reply.
        RecorderStandIn.setAnswering(false);
        tapSheet(R.id.layout_play, "目录播放");
        RecorderStandIn.waitFor("APP&DIR at the recorder", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return RecorderStandIn.received("APP&DIR");
            }
        });
        // Before the looper's clock moves no toast exists; 3 s later send_error shows and the play
        // type keeps its old label.
        assertNull(ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(settings.getString(R.string.send_error), ShadowToast.getTextOfLatestToast());
        assertEquals("随机播放", settings.playType.getText().toString());
    }

    /** Quality and scene are refused while the recorder records; nothing is sent. */
    @Test
    public void qualityAndSceneAreRefusedWhileRecording() {
        // Makes tearDown wait for the recording to be saved.
        recorded = true;
        main.findViewById(R.id.img_record_start).performClick();
        RecorderStandIn.waitFor("recording", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return PlusConstant.isRecord;
            }
        });
        RecorderStandIn.clearCommands();
        // Taken before the taps; an unchanged count shows neither sheet opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        settings.findViewById(R.id.layout_record_quality).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.record_no_operate), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        settings.findViewById(R.id.layout_record_type).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.record_no_operate), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(RecorderStandIn.commands().isEmpty());
    }

    /** While recording, disconnecting asks first, stops the recording, then drops the link and forgets the recorder. */
    @Test
    public void disconnectStopsTheRecordingAndForgetsTheRecorder() {
        recorded = true;
        main.findViewById(R.id.img_record_start).performClick();
        RecorderStandIn.waitFor("recording", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return PlusConstant.isRecord && RecorderStandIn.state() == RecorderStandIn.RECORDING;
            }
        });
        // The confirm dialog shows while the link is still up, until OK.
        settings.findViewById(R.id.dis_devices).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(RecorderStandIn.isConnected());
        confirm.findViewById(R.id.tv_ok).performClick();
        RecorderStandIn.waitFor("APP&STO at the recorder", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return RecorderStandIn.received("APP&STO");
            }
        });
        // The link is dropped 500 ms after the stop command.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RecorderStandIn.waitFor("the link dropped", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return !RecorderStandIn.isConnected();
            }
        });
        assertEquals(RecorderStandIn.IDLE, RecorderStandIn.state());
        // The saved MAC is cleared, so aSavedRecorderConnectsWithoutATap's automatic connect would
        // not happen on the next launch.
        assertEquals("", SharedPreferencesUtils.getBleMac());
    }

    /** While idle, disconnecting drops the link at once; the app shows it is disconnected. */
    @Test
    public void idleDisconnectShowsTheDisconnectedState() {
        // Idle, no confirm dialog comes; the disconnected notice becomes the latest dialog.
        settings.findViewById(R.id.dis_devices).performClick();
        RecorderStandIn.waitFor("the disconnected notice", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                Dialog d = ShadowDialog.getLatestDialog();
                // d is null before any dialog is shown, and msg is null when the latest dialog has
                // no tv_msg.
                TextView msg = d == null ? null : d.findViewById(R.id.tv_msg);
                return d != null && d.isShowing() && msg != null
                        && msg.getText().toString().equals(main.getString(R.string.device_dis_conn));
            }
        });
        assertFalse(PlusConstant.isConnection);
        assertFalse(RecorderStandIn.isConnected());
        assertEquals("", SharedPreferencesUtils.getBleMac());
        // A setting tapped now only says that no recorder is connected.
        RecorderStandIn.clearCommands();
        // With the log cleared first, an empty log shows the clock row sent nothing.
        settings.findViewById(R.id.layout_time).performClick();
        assertTrue(RecorderStandIn.commands().isEmpty());
    }

    /** The guide walks its steps with Next and Back and closes after the last one. */
    @Test
    public void guideWalksItsStepsAndFinishes() {
        settings.findViewById(R.id.layout_app_guide).performClick();
        GuideActivity guide = (GuideActivity) open(settings);
        String[] titles = guide.getResources().getStringArray(R.array.guide_title);
        String[] infos = guide.getResources().getStringArray(R.array.guide_info);
        assertEquals(titles[0], guide.guideTitle.getText().toString());
        assertEquals(infos[0], guide.guideInfo.getText().toString());
        assertEquals(guide.getString(R.string.guide_next), guide.btNext.getText().toString());
        assertEquals(R.drawable.guide_1, shadowOf(guide.guideImg.getDrawable()).getCreatedFromResId());

        // Starts at 1 since step 0 was checked; the loop ends on the last step, where btNext reads
        // guide_finish.
        for (int i = 1; i < titles.length; i++) {
            guide.btNext.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(titles[i], guide.guideTitle.getText().toString());
            assertEquals(infos[i], guide.guideInfo.getText().toString());
        }
        assertEquals(guide.getString(R.string.guide_finish), guide.btNext.getText().toString());
        assertEquals(R.drawable.guide_4, shadowOf(guide.guideImg.getDrawable()).getCreatedFromResId());

        // Back goes one step, to titles.length - 2, and restores guide_next.
        guide.imgBack.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(titles[titles.length - 2], guide.guideTitle.getText().toString());
        assertEquals(guide.getString(R.string.guide_next), guide.btNext.getText().toString());
        assertFalse(guide.isFinishing());

        // The first Next returns to the last step, the second finishes the guide.
        guide.btNext.performClick();
        ShadowLooper.idleMainLooper();
        guide.btNext.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(guide.isFinishing());
    }

    /** About's entries open the page screen with title and URL; six quick logo taps turn logging on. */
    @Test
    public void aboutOpensItsPagesAndTheLogoSwitchesLoggingOn() {
        settings.findViewById(R.id.layout_about).performClick();
        AboutActivity about = (AboutActivity) open(settings);
        int[] entries = {R.id.terms, R.id.privacy, R.id.licenses};
        int[] titles = {R.string.about_terms, R.string.about_privacy, R.string.about_licenses};
        String[] pages = {"Clause_record.html", "Privacy_record.html", "Source_record.html"};
        for (int i = 0; i < entries.length; i++) {
            about.findViewById(entries[i]).performClick();
            WebActivity web = (WebActivity) open(about);
            assertEquals(about.getString(titles[i]), web.title_tv.getText().toString());
            String url = shadowOf(web.mWebView).getLastLoadedUrl();
            // Each page must load over http and end in its own file name.
            assertTrue(url, url.startsWith("http://") && url.endsWith("/" + pages[i]));
            // Back finishes the page screen, leaving About for the next entry.
            web.mIvBack.performClick();
            assertTrue(web.isFinishing());
            // ButterKnife drops a click that comes before the last one's re-enable post has run.
            ShadowLooper.idleMainLooper();
        }

        // Cleared so older log lines cannot count; the six taps are 100 ms apart on the looper's
        // clock, and a line containing DEBUG under the AboutActivity tag must follow.
        ShadowLog.clear();
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.img_logo).performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        boolean debug = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AboutActivity")) {
            debug |= item.msg.contains("DEBUG");
        }
        assertTrue(debug);
    }

    /** The update check answers that there is no newer version. */
    @Test
    public void updateCheckFindsNoNewerVersion() {
        settings.findViewById(R.id.layout_app_update).performClick();
        // The answer arrives as a toast once the looper drains.
        ShadowLooper.idleMainLooper();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
