/*
 * Drives the app under Robolectric against RecorderStandIn, which plays the recorder the app talks
 * to over BtService and logs every command string it receives. launch or connect fills the shared
 * fields: main, the scan screen main opens, and the Record page's view that the view helpers use.
 * Waits poll a condition through RecorderStandIn.waitFor with a time limit, while ShadowLooper
 * moves the main looper's clock to hit the app's fixed timeouts exactly. Helpers make a sine tone
 * for the recorder to stream and read the saved PCM and WAV files back to check headers, sizes and
 * loudness.
 */
package com.caltadex.philips.vtr5103.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.service.BtService;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AppLauncher;
import standin.RecorderStandIn;

/**
 * The recorder jobs through the app as it starts: the scan screen MainActivity opens, BtService's
 * link to the recorder stand-in, the Record page and the main screen's Back handling.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {

    /**
     * Set by launch; tearDown handles each of these only if it is non-null and not yet destroyed,
     * so a test that fails before launch still tears down.
     */
    private MainActivity main;
    private ScanBleBtActivity scan;
    /**
     * Root view of main's first page, the Record page, where text, waitBattery and tapRecord look
     * up their views.
     */
    private View page;

    @After
    public void tearDown() {
        // A link still up (a recording in progress) is dropped so that BtService's decode thread ends.
        if (RecorderStandIn.isConnected()) {
            RecorderStandIn.goAway();
            RecorderStandIn.waitFor("the link to drop", 5000, new RecorderStandIn.Condition() {
                @Override
                public boolean met() {
                    return !PlusConstant.isConnection;
                }
            });
        }
        // A recording made is saved and reaches the file list while its page still exists.
        if (main != null && new File(PlusConstant.mLocalAudioPath, AudioFileFunc.AUDIO_NAME + ".pcm").exists()) {
            final ListView files = AppLauncher.page(main, 2).getView().findViewById(R.id.file_list);
            RecorderStandIn.waitFor("the recording in the file list", 10000, new RecorderStandIn.Condition() {
                @Override
                public boolean met() {
                    // Matches any listed entry whose file name starts with AUDIO_NAME, whatever
                    // its extension.
                    for (int i = 0; i < files.getAdapter().getCount(); i++) {
                        if (((SyncBean) files.getAdapter().getItem(i)).getFileName().startsWith(AudioFileFunc.AUDIO_NAME)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        // scan goes before main; each gets pause, stop and destroy in the platform's order, and
        // one already destroyed is skipped.
        for (Activity a : new Activity[]{scan, main}) {
            if (a != null && !a.isDestroyed()) {
                ins.callActivityOnPause(a);
                ins.callActivityOnStop(a);
                ins.callActivityOnDestroy(a);
            }
        }
        AppLauncher.shutdown();
        PlusConstant.isPause = false;
    }

    /** Starts the app and follows it to the scan screen it opens. */
    private void launch() throws Exception {
        main = (MainActivity) AppLauncher.launch();
        // follow returns the activity main started; the cast fails the test if it is not the scan
        // screen.
        scan = (ScanBleBtActivity) AppLauncher.follow(main);
        Fragment recording = AppLauncher.page(main, 0);
        page = recording.getView();
    }

    private ListView waitListed() {
        // Waits up to 10 s for the scan list to be visible with at least one row, then returns it
        // so callers can click row 0.
        final ListView list = scan.findViewById(R.id.bt_list_view);
        RecorderStandIn.waitFor("the recorder in the list", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0;
            }
        });
        return list;
    }

    /** Taps the listed recorder and waits until the app has set the recorder's clock. */
    private void connect() throws Exception {
        launch();
        // Row 0 is the recorder; the wait needs the scan screen finishing and getSyncTime true
        // together.
        shadowOf(waitListed()).performItemClick(0);
        RecorderStandIn.waitFor("the connection", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return scan.isFinishing() && SharedPreferencesUtils.getSyncTime();
            }
        });
    }

    private TextView text(int id) {
        return page.findViewById(id);
    }

    private void waitText(final TextView view, final String text) {
        // The whole text must equal text, so a resource string matches only exactly, never as a
        // prefix.
        RecorderStandIn.waitFor("\"" + text + "\"", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return view.getText().toString().equals(text);
            }
        });
    }

    /** Waits for the Record page to show this battery icon. */
    private void waitBattery(final int icon) {
        final ImageView battery = page.findViewById(R.id.btElectric);
        RecorderStandIn.waitFor("the battery icon", 5000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // getCreatedFromResId gives the drawable resource the ImageView was set from, so
                // icon is an R.drawable id such as icon_beterry_8.
                return battery.getVisibility() == View.VISIBLE
                        && shadowOf(battery.getDrawable()).getCreatedFromResId() == icon;
            }
        });
    }

    private void tapRecord() {
        page.findViewById(R.id.img_record_start).performClick();
    }

    /** The shown message dialog with this text, or null. */
    private static Dialog messageDialog(String msg) {
        // getShownDialogs includes dialogs since dismissed, so the isShowing check keeps closed
        // ones from matching; dialogs without tv_msg are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tv = d.findViewById(R.id.tv_msg);
            if (d.isShowing() && tv != null && tv.getText().toString().equals(msg)) {
                return d;
            }
        }
        return null;
    }

    private static byte[] sine(int seconds) {
        // Builds 16-bit little-endian mono PCM at 16000 samples a second, 32000 bytes a second: a
        // 440 Hz tone of amplitude 8000. Sample 1 is 8000·sin(2π·440/16000) ≈ 1375 = 0x055F,
        // stored as 0x5F then 0x05.
        byte[] pcm = new byte[seconds * 32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    private static int leInt(byte[] b, int at, int n) {
        // Reads n bytes from at as a little-endian integer, walking from the last byte back and
        // shifting each in; bytes 80 3E 00 00 give 0x3E80 = 16000. With n = 4 and a top byte of
        // 0x80 or more the int turns negative.
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    private static byte[] read(File file) throws IOException {
        // The finally closes the file even if readFully throws; the int cast holds the file size
        // under 2 GB.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            byte[] b = new byte[(int) f.length()];
            f.readFully(b);
            return b;
        } finally {
            f.close();
        }
    }

    private static double rms(byte[] pcm, int from, int to) {
        // Root mean square of the signed 16-bit samples between byte offsets from and to; from
        // must be even so byte pairs line up, and an empty range gives NaN. The shift sign-extends
        // the high byte and the short cast yields the sample. A sine of amplitude 8000 gives about
        // 8000/√2 ≈ 5657.
        double sum = 0;
        for (int i = from; i < to; i += 2) {
            double s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += s * s;
        }
        return Math.sqrt(sum / ((to - from) / 2));
    }

    private static List<String> starting(String prefix) {
        // Keeps every logged command that begins with prefix, in the order commands() returns
        // them.
        List<String> out = new ArrayList<>();
        for (String c : RecorderStandIn.commands()) {
            if (c.startsWith(prefix)) {
                out.add(c);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ scan and connect

    @Test
    public void scanListsTheRecorderAndATapConnects() throws Exception {
        launch();
        ListView list = waitListed();
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.name_tv);
        assertEquals(RecorderStandIn.NAME, row.getText().toString());

        shadowOf(list).performItemClick(0);
        TextView status = scan.findViewById(R.id.device_status);
        // Only the start of the status is compared, so anything after conn_device_info does not
        // matter.
        assertTrue(status.getText().toString().startsWith(scan.getString(R.string.conn_device_info)));
        RecorderStandIn.waitFor("the scan screen to close", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // The scan screen closing is not enough by itself; APP&STE must also have reached
                // RecorderStandIn.
                return scan.isFinishing() && RecorderStandIn.received("APP&STE");
            }
        });
        assertTrue(RecorderStandIn.isConnected());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.device_conn_success)));
        assertEquals(View.VISIBLE, text(R.id.device_status).getVisibility());
        assertEquals(main.getString(R.string.device_conn2), text(R.id.device_status).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.status_layout).getVisibility());
        assertEquals(RecorderStandIn.ADDRESS, SharedPreferencesUtils.getBleMac());
        // The app asks for the battery level once connected (the stand-in's level is 8).
        waitBattery(R.drawable.icon_beterry_8);
        assertTrue(RecorderStandIn.received("APP&BAT"));
    }

    @Test
    public void aSavedRecorderConnectsWithoutATap() throws Exception {
        // With a saved MAC the scan screen connects to RecorderStandIn.ADDRESS with no row tapped.
        SharedPreferencesUtils.setBleMac(RecorderStandIn.ADDRESS);
        launch();
        RecorderStandIn.waitFor("the connection", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return scan.isFinishing() && RecorderStandIn.isConnected();
            }
        });
        assertTrue(PlusConstant.isConnection);
    }

    @Test
    public void noAnswerIn8SecondsShowsTheTimeoutAndARetryConnects() throws Exception {
        launch();
        ListView list = waitListed();
        // Answering is switched off before the tap so the connect attempt gets no reply.
        RecorderStandIn.setAnswering(false);
        shadowOf(list).performItemClick(0);
        // At 7900 ms the status still shows the connecting text and at 8000 ms the timeout text,
        // pinning the limit to 8 s within 100 ms.
        ShadowLooper.idleMainLooper(7900, TimeUnit.MILLISECONDS);
        TextView status = scan.findViewById(R.id.device_status);
        assertTrue(status.getText().toString().startsWith(scan.getString(R.string.conn_device_info)));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(scan.getString(R.string.device_conn_timeout), status.getText().toString());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.btn_layout).getVisibility());
        Button search = scan.findViewById(R.id.btn_search);
        assertEquals(scan.getString(R.string.again_search_device), search.getText().toString());
        assertFalse(scan.isFinishing());
        assertFalse(RecorderStandIn.isConnected());

        // Answering is back on before btn_search rescans, so the retry connects through the same
        // row.
        RecorderStandIn.setAnswering(true);
        search.performClick();
        shadowOf(waitListed()).performItemClick(0);
        RecorderStandIn.waitFor("the connection", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return scan.isFinishing() && RecorderStandIn.isConnected();
            }
        });
    }

    // ------------------------------------------------------------------ record

    @Test
    public void recordPauseResumeStopSavesTheDecodedAudio() throws Exception {
        connect();
        // The idle recorder got the phone's clock once; a later idle report does not send it again.
        List<String> clock = starting("APP&T&");
        assertEquals(1, clock.size());
        // "APP&T&" is six characters, so substring(6) is the millisecond time the app sent, which
        // must lie within 60 s of the test's clock.
        long sent = Long.parseLong(clock.get(0).substring(6));
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
        // The idle report is posted, the looper drained, 200 ms given to the service thread and
        // the looper drained again before the count is rechecked.
        RecorderStandIn.notifyText("MCU&STE&0");
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, starting("APP&T&").size());

        // The tone is queued before the tap so the recording's first second carries it.
        RecorderStandIn.givePcm(sine(1));
        tapRecord();
        final TextView left = text(R.id.record_left);
        waitText(left, main.getString(R.string.tv_pause_record));
        assertEquals(RecorderStandIn.RECORDING, RecorderStandIn.state());
        // The decoded audio grows while recording; the timer runs (Robolectric plays the ring's
        // animation at once, which moves the main looper's clock on by 10 s).
        final File pcm = new File(AudioFileFunc.getRawFilePath());
        final TextView time = text(R.id.time_tv);
        // 64000 bytes is 2 s at 32000 bytes a second; the string compare orders times correctly
        // because the timer text is zero-padded HH:MM:SS.
        RecorderStandIn.waitFor("2 s of decoded audio", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return pcm.length() >= 64000 && time.getText().toString().compareTo("00:00:02") >= 0;
            }
        });

        // A battery change during recording must still reach the icon.
        RecorderStandIn.setBattery(3);
        waitBattery(R.drawable.icon_beterry_3);

        tapRecord();
        waitText(left, main.getString(R.string.tv_continue_record));
        assertEquals(RecorderStandIn.PAUSED, RecorderStandIn.state());
        String paused = time.getText().toString();
        // Three seconds on the main looper's clock must leave a paused timer unchanged.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(paused, time.getText().toString());
        tapRecord();
        waitText(left, main.getString(R.string.tv_pause_record));
        assertEquals(RecorderStandIn.RECORDING, RecorderStandIn.state());

        // Read before the stop, while RecorderStandIn still holds the running recording's name;
        // mcuNameToFileName of it must equal AUDIO_NAME.
        String name = RecorderStandIn.currentName();
        page.findViewById(R.id.img_record_stop).performClick();
        waitText(left, main.getString(R.string.tv_start_record));
        assertEquals("00:00:00", time.getText().toString());
        assertEquals(RecorderStandIn.IDLE, RecorderStandIn.state());
        assertEquals(Tool.mcuNameToFileName(name), AudioFileFunc.AUDIO_NAME);
        assertEquals(new File(PlusConstant.mLocalAudioPath, AudioFileFunc.AUDIO_NAME + ".pcm"), pcm);
        final File wav = new File(PlusConstant.mLocalAudioPath, AudioFileFunc.AUDIO_NAME + ".wav");
        RecorderStandIn.waitFor("the WAV file", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // The WAV is the PCM plus a 44-byte header, so waiting for the exact size means
                // the copy has finished, not merely begun.
                return wav.length() > 44 && wav.length() == pcm.length() + 44;
            }
        });
        List<String> order = new ArrayList<>();
        for (String c : RecorderStandIn.commands()) {
            // Only start, pause, resume and stop commands are kept; each must come once, in this
            // order.
            if (c.matches("APP&(STA|PAU|RESU|STO)")) {
                order.add(c);
            }
        }
        assertEquals("[APP&STA, APP&PAU, APP&RESU, APP&STO]", order.toString());

        byte[] w = read(wav);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(w, 8, 4, "US-ASCII"));
        // Offsets follow the 44-byte WAV header: 22 holds the channel count, 24 the sample rate,
        // 34 the bits per sample and 40 the data length, which must equal the PCM file's length.
        assertEquals(1, leInt(w, 22, 2));
        assertEquals(16000, leInt(w, 24, 4));
        assertEquals(16, leInt(w, 34, 2));
        assertEquals(pcm.length(), leInt(w, 40, 4));
        // Every frame the recorder streamed became 640 bytes of PCM, the last ones before the stop too.
        long frames = RecorderStandIn.recordingBytes(name).length / 80;
        // 640 bytes is 320 samples, 20 ms at 16000 Hz, per 80-byte frame; 150 frames, for
        // instance, must give 96000 bytes, 3 s.
        assertEquals(frames * 640, pcm.length());
        byte[] p = read(pcm);
        // One second of tone, then the recorder's microphone hears silence.
        assertTrue(rms(p, 3200, 28800) > 3000);
        assertTrue(rms(p, p.length - 16000, p.length) < 300);
    }

    // ------------------------------------------------------------------ disconnect

    @Test
    public void recorderGoingAwayShowsTheDialogAndResetsTheRecordPage() throws Exception {
        connect();
        RecorderStandIn.setBattery(5);
        tapRecord();
        waitText(text(R.id.record_left), main.getString(R.string.tv_pause_record));
        RecorderStandIn.waitFor("a running timer", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return !text(R.id.time_tv).getText().toString().equals("00:00:00");
            }
        });

        // The link drops mid-recording; the page must then clear both flags, swap the layouts,
        // hide the battery and reset the timer and button text.
        RecorderStandIn.goAway();
        RecorderStandIn.waitFor("the disconnected dialog", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return messageDialog(main.getString(R.string.device_dis_conn)) != null;
            }
        });
        assertFalse(PlusConstant.isConnection);
        assertFalse(PlusConstant.isRecord);
        assertEquals(View.VISIBLE, page.findViewById(R.id.status_layout).getVisibility());
        assertEquals(View.GONE, text(R.id.device_status).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btElectric).getVisibility());
        assertEquals("00:00:00", text(R.id.time_tv).getText().toString());
        assertEquals(main.getString(R.string.tv_start_record), text(R.id.record_left).getText().toString());
        // The lost link is reported once: the dismissed notice doesn't come back.
        messageDialog(main.getString(R.string.device_dis_conn)).findViewById(R.id.tv_ok).performClick();
        // One second of real time passes, polled with a 2 s limit, giving a repeated notice time
        // to show.
        final long end = System.currentTimeMillis() + 1000;
        RecorderStandIn.waitFor("a second", 2000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return System.currentTimeMillis() > end;
            }
        });
        assertNull(messageDialog(main.getString(R.string.device_dis_conn)));
        // With no link the start button only tells so.
        RecorderStandIn.clearCommands();
        tapRecord();
        assertEquals(main.getString(R.string.tv_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(RecorderStandIn.commands().isEmpty());
    }

    // ------------------------------------------------------------------ exit

    private boolean back() {
        // Sends KEYCODE_BACK straight to onKeyDown and returns whether MainActivity consumed it.
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void secondBackWhileRecordingStopsTheRecorderThenCloses() throws Exception {
        connect();
        tapRecord();
        waitText(text(R.id.record_left), main.getString(R.string.tv_pause_record));

        // The first Back only toasts tv_exit_app; the exit question comes with the second.
        back();
        assertEquals(main.getString(R.string.tv_exit_app), ShadowToast.getTextOfLatestToast());
        assertNull(messageDialog(main.getString(R.string.app_record_exit)));
        back();
        Dialog ask = messageDialog(main.getString(R.string.app_record_exit));
        assertNotNull(ask);
        ask.findViewById(R.id.tv_ok).performClick();
        // Right after OK the activity is not yet finishing; that comes later, after APP&STO, and
        // the saved WAV must then exist.
        assertFalse(main.isFinishing());
        RecorderStandIn.waitFor("the app to close", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return main.isFinishing();
            }
        });
        assertTrue(RecorderStandIn.received("APP&STO"));
        assertEquals(RecorderStandIn.IDLE, RecorderStandIn.state());
        assertTrue(new File(PlusConstant.mLocalAudioPath, AudioFileFunc.AUDIO_NAME + ".wav").exists());
    }

    @Test
    public void idleExitAsksOnlyOnASecondBackAndSendsNothing() throws Exception {
        connect();
        // Cleared after connecting so the final check sees only what the exit sends.
        RecorderStandIn.clearCommands();
        back();
        assertNull(messageDialog(main.getString(R.string.dialog_exit_info)));
        back();
        Dialog ask = messageDialog(main.getString(R.string.dialog_exit_info));
        assertNotNull(ask);
        ask.findViewById(R.id.tv_ok).performClick();
        // Idle, OK finishes at once, unlike the recording case.
        assertTrue(main.isFinishing());
        assertTrue(RecorderStandIn.commands().isEmpty());
    }

    // ------------------------------------------------------------------ replies the jobs rest on

    @Test
    public void recordingErrorNeedsItsErrField() throws Exception {
        connect();
        tapRecord();
        final TextView left = text(R.id.record_left);
        waitText(left, main.getString(R.string.tv_pause_record));

        // A bare MCU&REC must not stop the recording; the battery icon is awaited so the reply has
        // been handled before isRecord is checked.
        RecorderStandIn.notifyText("MCU&REC");
        RecorderStandIn.setBattery(9);
        waitBattery(R.drawable.icon_beterry_9);
        assertTrue(PlusConstant.isRecord);
        assertEquals(main.getString(R.string.tv_pause_record), left.getText().toString());

        // With the ERR field the page returns to tv_start_record and toasts record_error.
        RecorderStandIn.notifyText("MCU&REC&ERR");
        waitText(left, main.getString(R.string.tv_start_record));
        assertFalse(PlusConstant.isRecord);
        assertEquals(main.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithNoReplyTimesOutAfter5Seconds() throws Exception {
        connect();
        RecorderStandIn.setAnswering(false);
        tapRecord();
        // The first idle runs the click's posted work; no send_out_time toast at 4900 ms and one
        // at 5000 ms pin the timeout to 5 s.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertTrue(RecorderStandIn.received("APP&STA"));
        assertFalse(main.getString(R.string.send_out_time).equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.send_out_time), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.tv_start_record), text(R.id.record_left).getText().toString());
        assertFalse(PlusConstant.isRecord);
        assertEquals(RecorderStandIn.IDLE, RecorderStandIn.state());
    }
}
