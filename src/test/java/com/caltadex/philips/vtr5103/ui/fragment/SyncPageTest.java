/*
 * Exercises the Android 8+ Sync page, page 3 of MainActivity, through Robolectric while
 * RecorderStandIn plays the recorder, and shares its static helpers (A, B, C, disp, wav, tone,
 * waitFor, point) with Sync2PageTest. setUp clears the static state that outlives a test, and
 * connect launches the app, picks the first scanned device, waits for the connection, then takes
 * the page and counts its adapter's changes. openPage selects the fourth tab and waits for the
 * list. Row helpers find a row by its MCU name and click on a freshly built row view. Tests then
 * check the commands the recorder received, the files on disk and the breakpoints in LitePal.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.SyncFileAdapter;
import com.caltadex.philips.vtr5103.bean.DisPlusBean;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.ui.MainActivity;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.view.BottomDialog2;
import com.surlen.opusdemo.opusjni.FTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.AppLauncher;
import standin.RecorderStandIn;

/**
 * The Sync page as Android 8+ shows it (SyncFragment, page 4 of MainActivity) against the recorder
 * stand-in: list, download, pause/resume, delete/rename/share/search, the breakpoint offset rules
 * and the reply branches.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPageTest {
    /**
     * Recording names in the recorder's 14-digit form; disp gives the phone-side name, so A
     * becomes 20240102_030405.
     */
    static final String A = "20240102030405", B = "20240103040506", C = "20240104050607";

    MainActivity main;
    SyncFragment page;
    ListView list;
    /**
     * Number of onChanged calls on the list adapter since connect registered its observer;
     * waitRefreshed compares against a snapshot of it.
     */
    int changes;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test: each test starts offline, behind the licence gate, with a new EventBus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // Clearing defaultInstance makes the next EventBus.getDefault() build a new bus, so
        // subscribers an earlier test registered (Relay, OpusAtOff, pages) receive nothing here.
        bus.setAccessible(true);
        bus.set(null, null);
        PlusConstant.isConnection = false;
        PlusConstant.isSync = false;
        PlusConstant.isRecord = false;
        PlusConstant.isPause = false;
        PlusConstant.haveAuth = false;
        // The folders are fixed when PlusConstant loads; each test's app has its own (FileProvider).
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        PlusConstant.LOCAL_OTG_PATH = root.getPath();
        PlusConstant.mLocalAudioPath = dir(root, "audio");
        PlusConstant.mSyncAudioPath = dir(root, "sync");
        PlusConstant.mOpusAudioPath = dir(root, "opus") + "/";
        // The opus, result and json folders end with a separator because tests and helpers append
        // file names to them directly; the sync and audio folders are used as File parents
        // instead.
        PlusConstant.mResultPath = dir(root, "result") + "/";
        PlusConstant.mJsonPath = dir(root, "json") + "/";
    }

    static String dir(File root, String name) {
        // mkdirs' result is ignored, so a folder left by an earlier test is reused as it is.
        File f = new File(root, name);
        f.mkdirs();
        return f.getPath();
    }

    @After
    public void tearDown() {
        AppLauncher.shutdown();
    }

    /** 16 kHz mono 16-bit PCM: a tone whose pitch changes every 100 ms. */
    static byte[] tone(int ms) {
        // 32 bytes per millisecond is 16000 samples of 2 bytes each, so tone(1000) is 32000 bytes
        // and 16000 samples.
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The pitch steps every 1600 samples (100 ms) through 300 to 650 Hz in 50 Hz steps;
            // sample 4800 is in step 3, so 450 Hz.
            double f = 300 + 50 * ((i / 1600) % 8);
            short s = (short) (8000 * Math.sin(2 * Math.PI * f * i / 16000));
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static String disp(String mcu) {
        // Needs at least eight characters or substring throws.
        return mcu.substring(0, 8) + "_" + mcu.substring(8);
    }

    static File wav(String mcu) {
        return new File(PlusConstant.mSyncAudioPath, disp(mcu) + ".wav");
    }

    /** A synced copy on the phone: the WAV the page would have made from ms of tone. */
    static void putWav(File wav, int ms) throws IOException {
        // The temporary .pcm sits beside the WAV and is deleted once FTools has written the WAV.
        File pcm = new File(wav.getPath() + ".pcm");
        Files.write(pcm.toPath(), tone(ms));
        FTools.getInstance().pcmToWav(pcm.getPath(), wav.getPath());
        pcm.delete();
    }

    /** Like RecorderStandIn.waitFor, but the main looper's clock follows real time (the page polls every 200 ms). */
    static void waitFor(String what, RecorderStandIn.Condition c) {
        // A budget of 20 s of real time per wait, whatever the looper's clock shows.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round moves the main looper's clock by 10 ms and runs what came due, then
            // sleeps 10 ms for real, so the page's delayed posts and the background transfer
            // threads advance together.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (c.met()) {
                return;
            }
            // The condition is checked before the deadline, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app and connects to the recorder from the scan screen, as a user does. */
    void connect() throws Exception {
        // AppLauncher.follow gives the screen that main started; the test uses it as the scan
        // screen with its bt_list_view.
        main = (MainActivity) AppLauncher.launch();
        final Activity scan = AppLauncher.follow(main);
        final ListView bt = scan.findViewById(R.id.bt_list_view);
        waitFor("scan list", new RecorderStandIn.Condition() {
            public boolean met() {
                return bt.getAdapter() != null && bt.getAdapter().getCount() > 0;
            }
        });
        // Taps the first scanned device, as a user would.
        bt.performItemClick(bt.getAdapter().getView(0, null, bt), 0, 0);
        waitFor("connection", new RecorderStandIn.Condition() {
            public boolean met() {
                // All three are needed: the scan screen closing, RecorderStandIn seeing the link,
                // and the app's own connection flag.
                return scan.isFinishing() && RecorderStandIn.isConnected() && PlusConstant.isConnection;
            }
        });
        // Drops the scan screen's start so getNextStartedActivity in the tests only sees what the
        // page starts, such as the player or the share chooser.
        shadowOf(main).clearNextStartedActivities();
        // Index 3 is the fourth page, the one openPage selects through menu item 3.
        page = (SyncFragment) AppLauncher.page(main, 3);
        list = page.getView().findViewById(R.id.file_list);
        // The observer is registered on the adapter present now, so changes counts only
        // notifications from this adapter.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes++;
            }
        });
    }

    /** Waits for c and for the list to be redrawn since "since" (a refresh runs in the background). */
    void waitRefreshed(String what, final int since, final RecorderStandIn.Condition c) {
        waitFor(what, new RecorderStandIn.Condition() {
            public boolean met() {
                // Both must hold in the same round, so a condition already true before a
                // background refresh does not end the wait before the list is redrawn.
                return changes > since && c.met();
            }
        });
    }

    /**
     * Each name gets its own copy of the tone.
     */
    static void record(int ms, String... names) {
        for (String n : names) {
            RecorderStandIn.addRecording(n, tone(ms));
        }
    }

    /** Taps the fourth tab and waits for the device list (rows + the count row). */
    void openPage(final int rows) {
        BottomNavigationView nav = main.findViewById(R.id.bottomnavigationview);
        // Selecting by the item's id is what a tap on the tab does.
        nav.setSelectedItemId(nav.getMenu().getItem(3).getItemId());
        waitFor("device list", new RecorderStandIn.Condition() {
            public boolean met() {
                // The adapter holds the file rows plus a count row, which is why rows + 1 is
                // waited for; with two rows the count row is item 2.
                return list.getAdapter().getCount() == rows + 1;
            }
        });
    }

    SyncFileAdapter adapter() {
        return (SyncFileAdapter) list.getAdapter();
    }

    /**
     * Linear search by MCU name; the first match wins, and an absent name fails the test with that
     * name.
     */
    int row(String mcu) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (mcu.equals(adapter().getItem(i).getMcuName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + mcu);
    }

    SyncBean bean(String mcu) {
        return adapter().getItem(row(mcu));
    }

    /**
     * A new view from getView with no convertView reflects the bean's current state; it is not one
     * of the ListView's laid-out children, which onRowText uses instead.
     */
    View rowView(int i) {
        return adapter().getView(i, null, list);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void tap(int i) {
        // Position and id are both i; the idle afterwards runs what the click posted.
        list.performItemClick(rowView(i), i, i);
        ShadowLooper.idleMainLooper();
    }

    void syncButton(String mcu) {
        // Clicking the icon on a fresh view works because the listener is attached in getView.
        rowView(row(mcu)).findViewById(R.id.sync_img).performClick();
        ShadowLooper.idleMainLooper();
    }

    void waitSynced(final String mcu) {
        waitFor(mcu + " synced", new RecorderStandIn.Condition() {
            public boolean met() {
                // A row counts as done only when no transfer runs, the row is synced and its
                // decoding has finished.
                return !PlusConstant.isSync && bean(mcu).isSync() && !bean(mcu).isDecode();
            }
        });
    }

    /** OK on the latest dialog (confirm or rename), optionally with a new text in its input. */
    static void confirm(String input) {
        Dialog d = ShadowDialog.getLatestDialog();
        // With null the dialog's input keeps its text, as for a plain confirm.
        if (input != null) {
            ((EditText) d.findViewById(R.id.et_input)).setText(input);
        }
        d.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Copies the .opus the moment MCU&OFF arrives, before the page decodes and removes it. */
    public static class OpusAtOff {
        /**
         * The .opus bytes at the moment of MCU&OFF; null until that message arrives.
         */
        byte[] opus;

        @Subscribe
        public void on(Event.EventSendMsg e) throws IOException {
            // The constant comes first, so a null message is skipped rather than thrown on.
            if ("MCU&OFF".equals(e.msg)) {
                // AUDIO_NAME names the file being downloaded, so this reads the .opus of the
                // current transfer.
                opus = Files.readAllBytes(new File(PlusConstant.mOpusAudioPath
                        + com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc.AUDIO_NAME + ".opus").toPath());
            }
        }
    }

    // ---------------------------------------------------------------- list

    @Test
    public void listsRecorderFilesOnlineAndSyncedCopiesOffline() throws Exception {
        connect();
        // Recordings are added after connecting; the page fetches them with APP&LIST once it is
        // shown.
        record(1000, A, B, C);
        putWav(wav(C), 1000);
        // B's copy lies in the local audio folder, not the sync folder; three recordings yet two
        // rows are expected, with C and A the only rows.
        putWav(new File(PlusConstant.mLocalAudioPath, disp(B) + ".wav"), 1000);
        openPage(2);

        assertTrue(RecorderStandIn.received("APP&LIST"));
        assertEquals(C, adapter().getItem(0).getMcuName());
        assertEquals(A, adapter().getItem(1).getMcuName());
        assertTrue(bean(C).isSync());
        assertEquals("未转写", text(rowView(0), R.id.file_content));
        // The duration comes from C's WAV, made from 1000 ms of tone.
        assertEquals("00:00:01", text(rowView(0), R.id.file_date));
        assertEquals("未同步", text(rowView(1), R.id.file_content));
        // The count row follows the two file rows.
        assertEquals("2个文件", text(rowView(2), R.id.size_view));

        // Once the link drops the page lists only the copies on the phone: one item, C's WAV,
        // under its display name.
        RecorderStandIn.goAway();
        waitFor("offline list", new RecorderStandIn.Condition() {
            public boolean met() {
                return !PlusConstant.isConnection && adapter().getCount() == 1;
            }
        });
        assertEquals(disp(C), adapter().getItem(0).getFileName());
        assertTrue(adapter().getItem(0).isSync());
    }

    /**
     * Offline, each synced copy shows its own place from syncInfo.txt, also when its name is the
     * end of another's; a row made for a transcript hit shows the transcript with the hit coloured.
     */
    @Test
    public void offlineCopiesShowTheirOwnPlaceAndANewRowShowsTheTranscriptHit() throws Exception {
        putWav(new File(PlusConstant.mSyncAudioPath, "会议.wav"), 1000);
        // One name is the end of the other, so a match on the end of a name would give both rows
        // the same place.
        putWav(new File(PlusConstant.mSyncAudioPath, "周会议.wav"), 1000);
        // syncInfo.txt maps each WAV name to its place, one name=place pair per line.
        FileUtils.writeText(PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt", "会议.wav=北京市\n周会议.wav=上海市\n");
        FileUtils.writeText(PlusConstant.mResultPath + "会议.txt", "今天讨论明年的预算");
        // No connect here: the app starts offline and the page is taken directly without tapping
        // its tab.
        main = (MainActivity) AppLauncher.launch();
        page = (SyncFragment) AppLauncher.page(main, 3);
        list = page.getView().findViewById(R.id.file_list);
        waitFor("offline list", new RecorderStandIn.Condition() {
            public boolean met() {
                // The adapter can still be null until the page has built its list.
                return list.getAdapter() != null && adapter().getCount() == 2;
            }
        });
        for (int i = 0; i < 2; i++) {
            SyncBean b = adapter().getItem(i);
            // The file name is the failure message, so a mismatch shows which row got the wrong
            // place.
            assertEquals(b.getFileName(), b.getFileName().equals("会议") ? "北京市" : "上海市", b.getCity());
        }

        page.getView().findViewById(R.id.searchFile).performClick();
        ((EditText) page.getView().findViewById(R.id.searchEdit)).setText("预算");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter().getCount());
        assertEquals("今天讨论明年的预算", text(rowView(0), R.id.file_content));
        // The search term is matched against the transcript text, and only the hit is coloured.
        assertEquals("预算", FilesPageTest.highlighted(rowView(0), R.id.file_content));
    }

    // ---------------------------------------------------------------- download

    @Test
    public void downloadShowsPercentageDecodesToWavWithCityAndMarksSynced() throws Exception {
        connect();
        record(4000, A, B);
        openPage(2);
        // Set after the list is shown but before the download, so this is the place stored with
        // A's copy.
        PlusConstant.city = "上海市浦东新区";
        // The percentages the row shows while the transfer runs.
        final List<String> shown = new ArrayList<>();
        onRowText(new RowText() {
            public void shown(String text) {
                // Only texts shown while a transfer runs count, so the final row text is not
                // checked against the percentage pattern.
                if (PlusConstant.isSync) {
                    shown.add(text);
                }
            }
        });
        syncButton(A);
        assertTrue(RecorderStandIn.received("APP&U&" + A));
        waitSynced(A);
        assertTrue(shown.toString(), shown.size() > 1);
        for (String t : shown) {
            // Every progress text is the page's prefix, a number with two decimals and a percent
            // sign.
            assertTrue(t, t.matches("正在同步\\d+\\.\\d\\d%"));
        }

        // Each 80-byte frame becomes 640 PCM bytes, 20 ms at tone's rate, after a 44-byte header;
        // 8000 recorder bytes would give 100 frames and a 64044-byte WAV.
        int frames = RecorderStandIn.recordingBytes(A).length / 80;
        assertEquals(44 + frames * 640, wav(A).length());
        assertTrue(FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/syncInfo.txt")
                .contains(disp(A) + ".wav=上海市浦东新区\n"));
        assertTrue(FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt")
                .contains(disp(A) + ".wav=" + A + "\n"));
        // A finished download leaves no breakpoint behind.
        assertTrue(LitePal.findAll(DisPlusBean.class).isEmpty());
        View v = rowView(row(A));
        assertEquals("未转写", text(v, R.id.file_content));
        assertEquals("上海市浦东新区", text(v, R.id.file_city));
        assertFalse(bean(B).isSync());
    }

    // ---------------------------------------------------------------- pause and resume

    @Test
    public void pauseStoresBreakpointAndResumeCompletesTheSameFile() throws Exception {
        connect();
        record(20000, A);
        openPage(1);
        OpusAtOff off = new OpusAtOff();
        // Registered before the first tap so it also catches MCU&OFF of the resumed transfer.
        EventBus.getDefault().register(off);
        final File opus = new File(PlusConstant.mOpusAudioPath + disp(A) + ".opus");
        // The user taps the row while it shows the transfer under way, past 4000 bytes.
        onRowText(new RowText() {
            boolean done;

            public void shown(String text) {
                // done keeps it to one tap, and only once more than 4000 bytes are on disk, so the
                // pause falls mid-transfer.
                if (!done && bean(A).isSyncing() && opus.length() > 4000) {
                    done = true;
                    // Posted rather than clicked here, so the tap runs after the text change has
                    // been handled, as a user's tap would.
                    list.post(new Runnable() {
                        public void run() {
                            list.performItemClick(rowView(row(A)), row(A), row(A));
                        }
                    });
                }
            }
        });
        // The first tap starts A's download; the posted tap pauses it.
        tap(row(A));
        waitFor("paused", new RecorderStandIn.Condition() {
            public boolean met() {
                return !PlusConstant.isSync && bean(A).isDisPause();
            }
        });
        long total = RecorderStandIn.recordingBytes(A).length;
        List<DisPlusBean> points = LitePal.findAll(DisPlusBean.class);
        assertEquals(1, points.size());
        DisPlusBean point = points.get(0);
        assertEquals(disp(A), point.getDisName());
        // The stored offset is the .opus length on disk, and the total is the recorder's size for
        // A.
        assertEquals(opus.length(), point.getFileSize());
        assertEquals(total, point.getTotalSize());
        assertTrue(point.getFileSize() < total);
        // Both sides format with the default locale, so the row text matches however that locale
        // writes decimals.
        assertEquals(String.format("已暂停%.2f%%", point.getSyncPro()), text(rowView(row(A)), R.id.file_content));

        // Taken before the resume so the expected continue command uses the paused length.
        long at = opus.length();
        tap(row(A));
        waitSynced(A);
        List<String> sync = new ArrayList<>();
        for (String c : RecorderStandIn.commands()) {
            // Only start, stop and continue commands are compared; listing and other traffic is
            // ignored.
            if (c.matches("APP&(U|C|SHUT).*")) {
                sync.add(c);
            }
        }
        // Start, SHUT on the pause, then continue from the paused length padded to nine digits, so
        // 4800 bytes would be sent as 000004800.
        assertEquals(Arrays.asList("APP&U&" + A, "APP&SHUT", "APP&C&" + A + "&" + String.format("%09d", at)), sync);
        // At MCU&OFF the resumed .opus equals the recorder's bytes, so the second part joined the
        // first without gap or overlap.
        assertTrue(Arrays.equals(RecorderStandIn.recordingBytes(A), off.opus));
        assertEquals(44 + total / 80 * 640, wav(A).length());
        assertTrue(LitePal.findAll(DisPlusBean.class).isEmpty());
        EventBus.getDefault().unregister(off);
    }

    /**
     * Taps during a download queue rows (a second tap takes a row out again) and leave the
     * running download, a paused file's breakpoint and the place column alone; the queue then
     * downloads in turn.
     */
    @Test
    public void tapsDuringADownloadQueueRowsThatThenDownloadInTurn() throws Exception {
        String d = "20240105060708";
        // d is left paused: 800 of 16000 stored, with a 4000-byte .opus on disk.
        point(d, 800, 16000);
        Files.write(new File(PlusConstant.mOpusAudioPath + disp(d) + ".opus").toPath(), new byte[4000]);
        connect();
        record(8000, A);
        record(1000, B, C, d);
        openPage(4);
        // An empty place, so the place column is checked as blank after the queue has run.
        PlusConstant.city = "";
        syncButton(A);
        waitFor("A syncing", new RecorderStandIn.Condition() {
            public boolean met() {
                return PlusConstant.isSync && bean(A).isSyncing();
            }
        });
        // Tapping the paused d during A's download must not queue it.
        tap(row(d));
        // B is queued by a row tap and C by its sync icon; both ways queue.
        tap(row(B));
        syncButton(C);
        assertTrue(bean(B).isWaiting() && bean(C).isWaiting());
        assertEquals(View.VISIBLE, rowView(row(B)).findViewById(R.id.sync_wait_layout).getVisibility());
        // A second tap takes C out of the queue; the next puts it back.
        tap(row(C));
        assertFalse(bean(C).isWaiting());
        tap(row(C));

        waitFor("A, B and C synced", new RecorderStandIn.Condition() {
            public boolean met() {
                return !PlusConstant.isSync && bean(A).isSync() && bean(B).isSync() && bean(C).isSync()
                        && !bean(B).isDecode() && !bean(C).isDecode();
            }
        });
        String renamed = FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt");
        for (String mcu : new String[]{A, B, C}) {
            assertEquals(44 + RecorderStandIn.recordingBytes(mcu).length / 80 * 640, wav(mcu).length());
            assertTrue(renamed, renamed.contains(disp(mcu) + ".wav=" + mcu + "\n"));
            assertEquals("", text(rowView(row(mcu)), R.id.file_city));
        }
        // d never downloaded, and its breakpoint is the only one left.
        assertFalse(renamed, renamed.contains(disp(d)));
        assertEquals(Arrays.asList(disp(d)), names(LitePal.findAll(DisPlusBean.class)));
        assertTrue(bean(d).isDisPause());
    }

    // ---------------------------------------------------------------- open, rename, search, share and delete

    @Test
    public void opensBehindGateRenamesSearchesSharesAndDeletesOnPhoneAndRecorder() throws Exception {
        // Registered before connecting so the refusals of the first connection are counted too.
        countLicenceBroadcasts();
        connect();
        record(1000, A, B, C);
        putWav(wav(A), 1000);
        putWav(wav(B), 1000);
        openPage(3);

        // Opening a synced copy: refused behind the licence gate, opened past it.
        // The licence request of the first connection is refused (1 + 4 retries); then the tap.
        refusals(5);
        tap(row(B));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The refused tap sends exactly one TO_AUTH broadcast.
        assertEquals(1, broadcasts("TO_AUTH"));
        // Waits for ten refusals, a second round of five after the tap's request, before lifting
        // the gate by hand.
        refusals(10);
        PlusConstant.haveAuth = true;
        tap(row(B));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(disp(B), ((SyncBean) open.getSerializableExtra("syncFileBean")).getFileName());

        // Rename by long press.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(row(A)), row(A), row(A));
        // The snapshot is taken before confirming, since the rename's refresh runs in the
        // background.
        int before = changes;
        confirm("会议.wav");
        assertTrue(new File(PlusConstant.mSyncAudioPath, "会议.wav").exists());
        assertFalse(wav(A).exists());
        // renameInfo.txt now maps the new WAV name back to A's MCU name.
        assertTrue(FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt").contains("会议.wav=" + A + "\n"));
        waitRefreshed("renamed row", before, new RecorderStandIn.Condition() {
            public boolean met() {
                return "会议".equals(bean(A).getFileName()) && bean(A).isSync();
            }
        });

        // Search by pinyin initials, then close the search.
        View root = page.getView();
        root.findViewById(R.id.searchFile).performClick();
        ((EditText) root.findViewById(R.id.searchEdit)).setText("hy");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter().getCount());
        assertEquals("会议", adapter().getItem(0).getFileName());
        root.findViewById(R.id.cancelSearch).performClick();
        ShadowLooper.idleMainLooper();
        // Three rows and the count row return once the search closes.
        assertEquals(4, adapter().getCount());

        // Share.
        rowView(row(B)).findViewById(R.id.file_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share comes wrapped in a chooser; the ACTION_SEND inside carries the file's URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(disp(B) + ".wav"));

        // Delete B's copy on the phone: edit, tick, bottom bar item 1, confirm.
        root.findViewById(R.id.edit_file).performClick();
        tap(row(B));
        bottomBar().findViewById(R.id.tv_delete_phone).performClick();
        before = changes;
        confirm(null);
        assertFalse(wav(B).exists());
        waitRefreshed("B unsynced", before, new RecorderStandIn.Condition() {
            public boolean met() {
                return !bean(B).isSync();
            }
        });

        // Delete 会议 and C on the recorder: one APP&D each, then APP&UPDATA.
        root.findViewById(R.id.edit_file).performClick();
        tap(row(A));
        tap(row(C));
        bottomBar().findViewById(R.id.tv_delete_device).performClick();
        confirm(null);
        waitFor("recorder deletion", new RecorderStandIn.Condition() {
            public boolean met() {
                return RecorderStandIn.received("APP&UPDATA");
            }
        });
        assertTrue(RecorderStandIn.received("APP&D&" + A));
        assertTrue(RecorderStandIn.received("APP&D&" + C));
        // Only B is left on the recorder, and A's renamed copy on the phone went with its
        // recording.
        assertEquals(Arrays.asList(B), RecorderStandIn.recordings());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(PlusConstant.mSyncAudioPath, "会议.wav").exists());
        // B's row and the count row.
        assertEquals(2, adapter().getCount());
    }

    interface RowText {
        void shown(String text);
    }

    /**
     * Hands each text the rows show to r, on the main thread: a transfer keeps the main looper
     * busy until it ends, so what the user sees and does meanwhile happens from here.
     */
    void onRowText(final RowText r) {
        // Watchers go only on the child views laid out at this moment; rows built later get none.
        for (int i = 0; i < list.getChildCount(); i++) {
            ((TextView) list.getChildAt(i).findViewById(R.id.file_content)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    r.shown(s.toString());
                }

                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /** Licence broadcasts (TO_AUTH, AUTH_ERROR) as delivered, counted on the main thread. */
    final Map<String, Integer> licence = new HashMap<>();

    /**
     * Keys are full action names; broadcasts adds the package prefix when looking them up.
     */
    void countLicenceBroadcasts() {
        IntentFilter filter = new IntentFilter("com.caltadex.philips.vtr5103.TO_AUTH");
        filter.addAction("com.caltadex.philips.vtr5103.AUTH_ERROR");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Integer n = licence.get(intent.getAction());
                licence.put(intent.getAction(), n == null ? 1 : n + 1);
            }
        }, filter);
    }

    int broadcasts(String action) {
        Integer n = licence.get("com.caltadex.philips.vtr5103." + action);
        // An action never delivered counts as zero.
        return n == null ? 0 : n;
    }

    void refusals(final int n) {
        waitFor(n + " licence refusals", new RecorderStandIn.Condition() {
            public boolean met() {
                // At least n, so extra refusals arriving meanwhile do not stall the wait.
                return broadcasts("AUTH_ERROR") >= n;
            }
        });
    }

    static View bottomBar() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The first BottomDialog2 still showing; its decor view holds the delete items.
            if (d instanceof BottomDialog2 && d.isShowing()) {
                return d.getWindow().getDecorView();
            }
        }
        throw new AssertionError("no bottom bar");
    }

    // ---------------------------------------------------------------- rules and branches

    /**
     * Breakpoints on listing: a partial .opus with a stored total gets its progress from the file's
     * length; a row without its .opus is deleted; a resume asks from the .opus length, nine digits,
     * whatever offset was stored.
     */
    @Test
    public void breakpointOffsetsFollowTheOpusOnDisk() throws Exception {
        // Left by an earlier run of the app: A cut off before any SHUT (nothing stored but the
        // name), B paused with a stale offset, C whose .opus is gone.
        point(A, 0, 0);
        // A's breakpoint stores 0 while 1600 bytes are on disk.
        Files.write(new File(PlusConstant.mOpusAudioPath + disp(A) + ".opus").toPath(), new byte[1600]);
        // B's stored offset 800 is stale; its 4000-byte file against a total of 16000 gives
        // 25.00%.
        point(B, 800, 16000);
        Files.write(new File(PlusConstant.mOpusAudioPath + disp(B) + ".opus").toPath(), new byte[4000]);
        // C has a breakpoint but no .opus, so listing deletes it.
        point(C, 800, 16000);
        connect();
        record(4000, A, B, C);
        openPage(3);

        assertEquals(Arrays.asList(disp(A), disp(B)), names(LitePal.findAll(DisPlusBean.class)));
        assertFalse(bean(C).isDisPause());
        assertTrue(bean(B).isDisPause());
        assertEquals("已暂停25.00%", text(rowView(row(B)), R.id.file_content));

        tap(row(A));
        // The resume asks from the 1600 bytes on disk, not the stored 0, padded to nine digits.
        assertTrue(RecorderStandIn.commands().contains("APP&C&" + A + "&000001600"));
    }

    static void point(String mcu, long size, long total) {
        DisPlusBean p = new DisPlusBean();
        p.setDisName(disp(mcu));
        p.setFileSize(size);
        p.setTotalSize(total);
        // saveOrUpdate keyed on disName, so a second call for the same name updates that row
        // instead of adding one.
        p.saveOrUpdate("disName = ?", p.getDisName());
    }

    static List<String> names(List<DisPlusBean> points) {
        // Names in the order LitePal returns the rows.
        List<String> n = new ArrayList<>();
        for (DisPlusBean p : points) {
            n.add(p.getDisName());
        }
        return n;
    }

    /** MCU&U&000000000 (an empty file) resets the row; a U reply after the 5 s timeout still downloads. */
    @Test
    public void emptyFileReplyAndReplyAfterTimeout() throws Exception {
        connect();
        record(2000, A);
        // A recording with no bytes, so the recorder's reply carries a zero length.
        RecorderStandIn.addRecording(C, new byte[0]);
        openPage(2);

        syncButton(C);
        waitFor("empty reply", new RecorderStandIn.Condition() {
            public boolean met() {
                return "空文件，无法同步".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(PlusConstant.isSync);
        assertFalse(bean(C).isSyncing());

        // The recorder stops replying; after 5 s of looper time the page shows its timeout toast.
        RecorderStandIn.setAnswering(false);
        syncButton(A);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals("指令发送超时", ShadowToast.getTextOfLatestToast());
        RecorderStandIn.setAnswering(true);
        // The command reaches the recorder late, and so does its reply.
        EventBus.getDefault().post(new Event.SendBtMsg("APP&U&" + A));
        waitSynced(A);
        assertEquals(44 + RecorderStandIn.recordingBytes(A).length / 80 * 640, wav(A).length());
    }
}
