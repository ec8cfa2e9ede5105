package com.caltadex.philips.vtr5103.ui.fragment;

import static com.caltadex.philips.vtr5103.ui.fragment.SyncPageTest.A;
import static com.caltadex.philips.vtr5103.ui.fragment.SyncPageTest.B;
import static com.caltadex.philips.vtr5103.ui.fragment.SyncPageTest.C;
import static com.caltadex.philips.vtr5103.ui.fragment.SyncPageTest.disp;
import static com.caltadex.philips.vtr5103.ui.fragment.SyncPageTest.waitFor;
import static com.caltadex.philips.vtr5103.ui.fragment.SyncPageTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.DisPlusBean;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.service.BtService;
import com.caltadex.philips.vtr5103.service.RecTranService;
import com.caltadex.philips.vtr5103.ui.MainActivity;
import com.caltadex.philips.vtr5103.ui.SyncPlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import standin.MediaStandIn;
import standin.RecorderStandIn;
import standin.ServerStandIn;

/**
 * The Sync page below Android 8 (Sync2Fragment with SyncPlayRecordActivity). Robolectric's SDK 35
 * makes MainActivity pick SyncFragment, so the page is hosted here the way MainActivity hosts it:
 * BtService and RecTranService running, RecordEvents joined into device commands, the recorder
 * connected from its BluetoothDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class Sync2PageTest {

    /** Plain host activity for the page. */
    public static class Host extends FragmentActivity {
    }

    /** MainActivity's part: a RecordEvent becomes the command "cmd&info" for BtService. */
    public static class Relay {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(Event.RecordEvent e) {
            String cmd = e.info == null || e.info.isEmpty() ? e.recMsg : e.recMsg + "&" + e.info;
            EventBus.getDefault().post(new Event.SendBtMsg(cmd));
        }
    }

    FragmentActivity host;
    Sync2Fragment page;
    ListView list;
    ActivityController<SyncPlayRecordActivity> live;

    @Before
    public void setUp() throws Exception {
        new SyncPageTest().setUp();
        MainActivity.isHighVersion = false;
        PlusConstant.isSyncSpeech = false;
        PlusConstant.isSyncPause = false;
        // Past the licence gate, which the stand-in licence server never opens.
        PlusConstant.haveAuth = true;
    }

    @After
    public void tearDown() {
        if (live != null) {
            live.pause().stop().destroy();
        }
        RecorderStandIn.detach();
        ServerStandIn.stop();
    }

    /** 16 kHz PCM that speaks: 800 ms of tone, 400 ms of silence, in turn. */
    static byte[] speech(int ms) {
        byte[] pcm = SyncPageTest.tone(ms);
        for (int i = 0; i < pcm.length; i++) {
            if ((i / 32) % 1200 >= 800) {
                pcm[i] = 0;
            }
        }
        return pcm;
    }

    /** The recorder switched on and connected, the page hosted (not yet shown). */
    void open() {
        RecorderStandIn.attach();
        MediaStandIn.install();
        Robolectric.buildService(BtService.class).create();
        Robolectric.buildService(RecTranService.class).create();
        EventBus.getDefault().register(new Relay());
        EventBus.getDefault().post(new Event.SendBtMsg(RecorderStandIn.bluetoothDevice()));
        waitFor("connection", new RecorderStandIn.Condition() {
            public boolean met() {
                return RecorderStandIn.isConnected();
            }
        });
        // The recording page sets this on the connected event.
        PlusConstant.isConnection = true;
        host = Robolectric.buildActivity(Host.class).setup().get();
        page = new Sync2Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        list = page.getView().findViewById(R.id.file_list);
    }

    /** The pager shows the page: it asks for the device list. */
    void show(int rows) {
        page.setUserVisibleHint(true);
        final int count = rows + 1;
        waitFor("device list", new RecorderStandIn.Condition() {
            public boolean met() {
                return list.getAdapter().getCount() == count;
            }
        });
    }

    int row(String mcu) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (mcu.equals(((SyncBean) list.getAdapter().getItem(i)).getMcuName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + mcu);
    }

    SyncBean bean(String mcu) {
        return (SyncBean) list.getAdapter().getItem(row(mcu));
    }

    void tap(String mcu) {
        int i = row(mcu);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    /** The rows a live screen shows, one text each. */
    static String shown(ListView rows) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            b.append(((Lyrics) rows.getAdapter().getItem(i)).txt).append('\n');
        }
        return b.toString();
    }

    /**
     * Downloads decode live to PCM, the live transcript shows, and rows queued meanwhile follow,
     * also when tapped after the recorder's last byte while the phone still decodes (until
     * APP&OFF); the finished file's screen keeps its own transcript and a paused file its
     * breakpoint.
     */
    @Test
    public void downloadsWithLiveTranscriptAndStartsQueuedRowsInTurn() throws Exception {
        String d = "20240105060708";
        SyncPageTest.point(d, 1000, 4000);
        Files.write(new File(PlusConstant.mSyncAudioPath, disp(d) + ".pcm").toPath(), new byte[6400]);
        open();
        RecorderStandIn.addRecording(A, speech(12000));
        RecorderStandIn.addRecording(B, speech(2400));
        RecorderStandIn.addRecording(C, speech(2400));
        RecorderStandIn.addRecording(d, speech(2400));
        show(4);

        tap(A);
        assertTrue(RecorderStandIn.received("APP&U&" + A));
        waitFor("A syncing", new RecorderStandIn.Condition() {
            public boolean met() {
                return PlusConstant.isSync && bean(A).isSyncing();
            }
        });
        // B is queued from a search, whose list holds B alone.
        page.getView().findViewById(R.id.searchFile).performClick();
        ((EditText) page.getView().findViewById(R.id.searchEdit)).setText(disp(B));
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        tap(B);
        assertTrue(bean(B).isWaiting());
        assertEquals(View.VISIBLE, list.getAdapter().getView(row(B), null, list).findViewById(R.id.sync_wait_layout).getVisibility());
        Intent screen = shadowOf(host).getNextStartedActivity();
        assertEquals(SyncPlayRecordActivity.class.getName(), screen.getComponent().getClassName());
        live = Robolectric.buildActivity(SyncPlayRecordActivity.class, screen).setup();

        final ListView rows = live.get().findViewById(R.id.listview);
        waitFor("live transcript", new RecorderStandIn.Condition() {
            public boolean met() {
                return rows.getAdapter().getCount() > 0 && !((Lyrics) rows.getAdapter().getItem(0)).txt.isEmpty();
            }
        });
        // The recorder has sent A's last byte (MCU&OFF); the phone still decodes it.
        waitFor("A sent", new RecorderStandIn.Condition() {
            public boolean met() {
                return !PlusConstant.isSync;
            }
        });
        assertFalse(RecorderStandIn.received("APP&U&" + B));
        tap(C);
        tap(d);
        assertTrue(bean(C).isWaiting());
        assertFalse(RecorderStandIn.received("APP&U&" + C));
        // APP&OFF: the queue moves on, the lowest row first.
        waitFor("C started", new RecorderStandIn.Condition() {
            public boolean met() {
                return RecorderStandIn.received("APP&U&" + C);
            }
        });
        String finished = shown(rows);
        waitFor("A, B then C downloaded", new RecorderStandIn.Condition() {
            public boolean met() {
                return bean(A).isSync() && bean(B).isSync() && bean(C).isSync() && !PlusConstant.isSync;
            }
        });
        assertEquals(finished, shown(rows));
        // The live screen's player of A's raw audio has stopped with A's download.
        final Thread player = ReflectionHelpers.getField(live.get(), "playThread");
        waitFor("A's player stopped", new RecorderStandIn.Condition() {
            public boolean met() {
                return !player.isAlive();
            }
        });
        String renamed = FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/renameInfo.txt");
        for (String mcu : new String[]{A, B, C}) {
            assertEquals(44 + RecorderStandIn.recordingBytes(mcu).length / 80 * 640, wav(mcu).length());
            assertTrue(FileUtils.readTxtContent(PlusConstant.mResultPath + disp(mcu) + ".txt").trim().length() > 0);
            assertTrue(new File(PlusConstant.mJsonPath + disp(mcu) + ".txt").exists());
            assertTrue(renamed, renamed.contains(disp(mcu) + ".wav=" + mcu + "\n"));
            assertTrue(TextUtils.isEmpty(bean(mcu).getCity()));
        }
        assertEquals(1, LitePal.findAll(DisPlusBean.class).size());
        assertEquals(disp(d), LitePal.findAll(DisPlusBean.class).get(0).getDisName());
    }

    /**
     * A breakpoint below Android 8 is the decoded PCM on disk: listing stores its offset
     * (length / 640 * 80) and progress, and a resume asks from that offset, nine digits.
     */
    @Test
    public void resumeOffsetFollowsThePcmOnDisk() throws Exception {
        DisPlusBean p = new DisPlusBean();
        p.setDisName(disp(A));
        p.setFileSize(1000);
        p.setTotalSize(4000);
        p.saveOrUpdate("disName = ?", p.getDisName());
        Files.write(new File(PlusConstant.mSyncAudioPath, disp(A) + ".pcm").toPath(), new byte[6450]);
        open();
        RecorderStandIn.addRecording(A, SyncPageTest.tone(2000));
        show(1);
        List<DisPlusBean> points = LitePal.findAll(DisPlusBean.class);
        assertEquals(800, points.get(0).getFileSize());
        assertEquals(20f, points.get(0).getSyncPro(), 0.001f);
        assertTrue(bean(A).isDisPause());

        tap(A);
        assertTrue(RecorderStandIn.commands().contains("APP&C&" + A + "&000000800"));
    }

    /**
     * The screen of a file whose download has ended (the page's message 104): play and reading
     * aloud, without the WAV and with it. Reading aloud ends after the last piece when only blank
     * follows it, a synthesis that fails leaves the texts alone, and seeking works where the
     * decimal separator is a comma.
     */
    @Test
    public void screenAfterTheDownloadPlaysReadsAloudAndSeeks() throws Exception {
        ServerStandIn.start();
        MediaStandIn.install();
        SharedPreferencesUtils.saveRecTran(true);
        AudioFileFunc.AUDIO_NAME = disp(A);
        SyncBean bean = new SyncBean();
        bean.setMcuName(A);
        bean.setFileName(disp(A));
        live = Robolectric.buildActivity(SyncPlayRecordActivity.class, new Intent().putExtra("syncFileBean", bean)).setup();
        final SyncPlayRecordActivity screen = live.get();
        EventBus.getDefault().post(new Event.RecSendMsg(104, ""));
        ShadowLooper.idleMainLooper();

        // No WAV yet: play has nothing to play, and reading aloud goes on.
        click(screen, R.id.img_record);
        EditText tran = screen.findViewById(R.id.tran_text);
        tran.setText("Hello there. !");
        click(screen, R.id.img_tts);
        waitFor("reading aloud", new RecorderStandIn.Condition() {
            public boolean met() {
                return ReflectionHelpers.<Boolean>getField(screen, "isSpeak");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServerStandIn.speechMillis("Hello there") + 100));
        assertFalse(ReflectionHelpers.<Boolean>getField(screen, "isSpeak"));

        // With the WAV: play, then reading aloud while the speech server is gone.
        SyncPageTest.putWav(wav(A), 2000);
        click(screen, R.id.img_record);
        ServerStandIn.stop();
        click(screen, R.id.img_tts);
        waitFor("synthesis error", new RecorderStandIn.Condition() {
            public boolean met() {
                return screen.getString(R.string.tran_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Hello there. !", tran.getText().toString());

        SeekBar bar = screen.findViewById(R.id.sb_program_play);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            bar.setProgress(1500);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1500, bar.getProgress());
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
