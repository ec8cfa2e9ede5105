package com.caltadex.philips.vtr5103.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.adapter.AudioInfoAdapter;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.ui.fragment.FileFragment;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;

import butterknife.internal.DebouncingOnClickListener;

import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.AppLauncher;
import standin.RecorderStandIn;
import standin.ServerStandIn;

/**
 * The player (PlayRecordActivity) as the Files page opens it on a recording in the local-recording
 * folder: playback with the spoken row highlighted, transcription, editing, saving
 * and sharing, and the saved transcript read back on the next opening.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static final String NAME = "例会";
    static final String ROWS = "[{\"txt\":\"第一句\",\"start\":1.0,\"end\":2.5,\"speaker\":\"甲\"},"
            + "{\"txt\":\"第二句\",\"start\":3.0,\"end\":5.0,\"speaker\":\"乙\"}]";

    FragmentActivity main;
    PlayRecordActivity player;
    final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        freshState();
        SharedPreferencesUtils.saveRecTran(false);
    }

    /**
     * Robolectric gives each test a new app with new folders, while statics live on: PlusConstant
     * keeps the first test's folders, ButterKnife's debouncer a tap and EventBus the screens of an
     * earlier test. They are set as a fresh start of the app has them, with empty folders.
     */
    public static void freshState() throws Exception {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        PlusConstant.LOCAL_OTG_PATH = root.getPath();
        PlusConstant.mLocalAudioPath = new File(root, "audio").getPath();
        PlusConstant.mSyncAudioPath = new File(root, "sync").getPath();
        PlusConstant.mOpusAudioPath = new File(root, "opus").getPath() + "/";
        PlusConstant.mResultPath = new File(root, "result").getPath() + "/";
        PlusConstant.mJsonPath = new File(root, "json").getPath() + "/.";
        PlusConstant.playDir = new File(root, "play").getPath();
        PlusConstant.tmpDir = new File(root, "tmp").getPath();
        for (String dir : new String[]{"audio", "sync", "opus", "result", "json", "play", "tmp"}) {
            FileUtils.deleteFile(new File(root, dir).getPath());
            new File(root, dir).mkdirs();
        }
        new File(root, "audioInfo.txt").delete();
        new File(root, "renameInfo.txt").delete();
        PlusConstant.isRecord = false;
        PlusConstant.isSync = false;
        PlusConstant.haveAuth = false;
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        AsrManager.asrManager = null;
    }

    @After
    public void tearDown() {
        if (player != null) {
            // The screen goes away: its playback stops.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(player);
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(player);
        }
        AppLauncher.shutdown();
        Locale.setDefault(locale);
    }

    /** 16 kHz mono 16-bit PCM: silence, or a tone of the given amplitude. */
    static byte[] pcm(int ms, int amplitude) {
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; amplitude > 0 && i < pcm.length / 2; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 400 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** A WAV recording in the local-recording folder made of the given PCM parts. */
    static void wav(String name, byte[]... parts) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            data.write(p);
        }
        int n = data.size();
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        FileOutputStream out = new FileOutputStream(new File(PlusConstant.mLocalAudioPath, name + ".wav"));
        out.write(h.array());
        data.writeTo(out);
        out.close();
    }

    /** A transcript as the player saves it: rows (JSON) and the text file. */
    static void transcript(String name, String rowsJson, String text, int rec, int tran, String translation) {
        FileUtils.writeText(PlusConstant.mJsonPath + name + ".txt", rowsJson);
        FileUtils.writeText(PlusConstant.mResultPath + name + ".txt",
                text + "\n\n" + rec + "=====译文=====" + tran + "\n\n" + translation);
    }

    /** Starts the app, shows the Files page and taps the first recording: the player opens. */
    PlayRecordActivity openPlayer() throws Exception {
        main = (FragmentActivity) AppLauncher.launch();
        shadowOf(main).getNextStartedActivity();
        ((BottomNavigationView) main.findViewById(R.id.bottomnavigationview)).setSelectedItemId(R.id.main_file);
        return tapFirstFile(false);
    }

    /** Waits for the Files page to list the recording (with its transcript if asked) and taps it. */
    PlayRecordActivity tapFirstFile(final boolean transcribed) {
        FileFragment page = (FileFragment) AppLauncher.page(main, 2);
        final ListView files = page.getView().findViewById(R.id.file_list);
        RecorderStandIn.waitFor("the list", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return files.getAdapter().getCount() > 0 && (!transcribed || ((SyncBean) files.getAdapter().getItem(0)).isTransfer());
            }
        });
        files.performItemClick(null, 0, 0);
        player = (PlayRecordActivity) AppLauncher.follow(main);
        layout();
        return player;
    }

    /** Lays out the rows as a frame would. */
    void layout() {
        ListView rows = player.listview;
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 600);
    }

    /** Lets the playback clock run for ms and the progress reach the screen. */
    void play(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        layout();
    }

    View row(int i) {
        return player.listview.getChildAt(i - player.listview.getFirstVisiblePosition());
    }

    /** Index of the row drawn in blue (the spoken one), -1 if none. */
    int spoken() {
        int blue = player.getResources().getColor(R.color.blue_color);
        int found = -1;
        for (int i = 0; i < player.listview.getChildCount(); i++) {
            if (((TextView) player.listview.getChildAt(i).findViewById(R.id.content_tv)).getCurrentTextColor() == blue) {
                found = player.listview.getFirstVisiblePosition() + i;
            }
        }
        return found;
    }

    int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsPausesSeeksAndHighlightsTheSpokenRow() throws Exception {
        // Where a comma is the decimal separator, too.
        Locale.setDefault(Locale.GERMANY);
        wav(NAME, pcm(6000, 0));
        transcript(NAME, ROWS, "第一句\n第二句", 0, 1, "");
        openPlayer();
        assertEquals(NAME, player.recordName.getText().toString());
        assertEquals("00:00:06", player.tvTimeTotal.getText().toString());
        assertEquals(Arrays.asList("00:00:01", "甲：第一句", "00:00:03", "乙：第二句"), AppLauncher.visibleTexts(player.listview));
        // It plays at once; a tap on the button pauses.
        assertEquals(R.mipmap.ic_monitor_pause, icon(player.imgRecord));
        tap(player.imgRecord);
        play(0);
        assertEquals(R.mipmap.ic_monitor_play, icon(player.imgRecord));

        // Dragging the seek bar moves the position and the highlight.
        SeekBar bar = player.sbProgramPlay;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(1500);
        drag.onStopTrackingTouch(bar);
        play(0);
        assertEquals("00:00:01", player.tvTimePlay.getText().toString());
        assertEquals(0, spoken());

        // Paused, the position stays; playing moves the highlight on to the row being spoken.
        play(2000);
        assertEquals("00:00:01", player.tvTimePlay.getText().toString());
        tap(player.imgRecord);
        assertEquals(R.mipmap.ic_monitor_pause, icon(player.imgRecord));
        play(2000);
        assertEquals("00:00:03", player.tvTimePlay.getText().toString());
        assertEquals(1, spoken());

        // A tap on a row seeks to its start.
        row(0).findViewById(R.id.content_layout).performClick();
        play(100);
        assertEquals("00:00:01", player.tvTimePlay.getText().toString());
        assertEquals(0, spoken());
        play(2500);
        assertEquals(1, spoken());
        // At the end the highlight goes and the button offers play again.
        play(3000);
        assertEquals(-1, spoken());
        assertEquals(R.mipmap.ic_monitor_play, icon(player.imgRecord));
    }

    @Test
    public void rowsWithoutASpeakerOrTimesShowTheirTextInReusedRows() throws Exception {
        wav(NAME, pcm(3000, 0));
        // A timed row with no text (not shown), and a row with neither times nor a speaker.
        transcript(NAME, "[{\"txt\":\"\",\"start\":1.0,\"end\":2.0,\"speaker\":\"甲\"},{\"txt\":\"无人说\",\"start\":0,\"end\":0}]",
                "无人说", 0, 1, "");
        openPlayer();
        assertEquals(Arrays.asList("无人说"), rows());
        // The hidden row's view, reused by the list for the other row, shows it.
        AudioInfoAdapter adapter = (AudioInfoAdapter) player.listview.getAdapter();
        View reused = adapter.getView(1, adapter.getView(0, null, player.listview), player.listview);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.content_layout).getVisibility());
    }

    @Test
    public void aRecordingThatCannotBeReadSaysSoAndPlaysNothing() throws Exception {
        wav(NAME, pcm(2000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(PlusConstant.mLocalAudioPath, NAME + ".wav").getPath()),
                new IOException("unreadable"));
        // As on a phone, a player started before it is prepared throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        openPlayer();
        assertEquals("无法播放", ShadowToast.getTextOfLatestToast());
        tap(player.imgRecord);
    }

    /** Runs the app (its clock following real time) until the screen shows the status text. */
    void waitForStatus(final String status, long timeoutMs) {
        RecorderStandIn.waitFor("\"" + status + "\"", timeoutMs, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return player.resultLog.getVisibility() == View.VISIBLE && status.equals(player.resultLog.getText().toString());
            }
        });
        layout();
    }

    /** The non-empty texts of the transcript rows shown. */
    List<String> rows() {
        layout();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < player.listview.getChildCount(); i++) {
            View content = player.listview.getChildAt(i).findViewById(R.id.content_layout);
            String text = ((TextView) content.findViewById(R.id.content_tv)).getText().toString();
            if (content.getVisibility() == View.VISIBLE && !text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    @Test
    public void againTranscribesOnTheBaiduPathCuttingLongFilesInto300SecondParts() throws Exception {
        // 302 s: a loud second at 1 s, and 0.8 s of speech at 300.5 s, in the second part.
        wav(NAME, pcm(1000, 0), pcm(1000, 8000), pcm(298500, 0), pcm(800, 8000), pcm(700, 0));
        transcript(NAME, ROWS, "第一句\n第二句", 0, 1, "");
        openPlayer();
        assertEquals("00:05:02", player.tvTimeTotal.getText().toString());
        tap(player.imgAgain);
        waitForStatus("转写完成", 120000);
        List<String> rows = rows();
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("第1段语音，时长1.0秒"));
        assertTrue(rows.get(1), rows.get(1).startsWith("第1段语音，时长0.8秒"));
        File part0 = new File(PlusConstant.tmpDir, "_0.wav"), part1 = new File(PlusConstant.tmpDir, "_1.wav");
        assertEquals(300000, com.zlm.hp.audio.utils.AudioUtil.getAudioFileReaderByFilePath(part0.getPath()).read(part0).getDuration());
        assertEquals(2000, com.zlm.hp.audio.utils.AudioUtil.getAudioFileReaderByFilePath(part1.getPath()).read(part1).getDuration());
        // The end asks whether to save.
        assertEquals("是否保存转写内容？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
    }

    final List<Integer> progress = new ArrayList<>();

    @org.greenrobot.eventbus.Subscribe
    public void onTranStatus(com.caltadex.philips.vtr5103.bean.Event.RecTranEvent event) {
        if (event.status == com.caltadex.philips.vtr5103.bean.RecorderActions.BACK_UPLOAD_AUDIO_FILE_PROGRESS
                || event.status == com.caltadex.philips.vtr5103.bean.RecorderActions.BACK_START_AUDIO_TXT_PROGRESS) {
            progress.add((int) event.pro);
        }
    }

    /** Taps "again" and answers the speaker-count dialog with two speakers. */
    void againWithTwoSpeakers() {
        tap(player.imgAgain);
        ShadowLooper.idleMainLooper();
        Dialog people = ShadowDialog.getLatestDialog();
        assertTrue(people.isShowing());
        people.findViewById(R.id.speak_2).performClick();
        people.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void againOnTheOtherPathIsBehindTheLicenceGateAndAsksTheSpeakerCount() throws Exception {
        wav(NAME, pcm(1000, 12000), pcm(500, 0), pcm(1000, 1500), pcm(500, 0), pcm(1000, 12000), pcm(300, 0));
        transcript(NAME, ROWS, "第一句\n第二句", 4, 1, "");
        openPlayer();
        assertEquals("中英文（区分讲话人）", player.tvOriginal.getText().toString());

        // Without a licence only the request for one goes out.
        againWithTwoSpeakers();
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        ShadowLooper.idleMainLooper();
        assertTrue(sent.contains("com.caltadex.philips.vtr5103.TO_AUTH"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No run started, so the buttons that wait for one answer at once.
        tap(player.imgEdit);
        assertEquals("没有转写内容", ShadowToast.getTextOfLatestToast());

        // Licensed (set by this test): the recording is sent to the service the app started.
        PlusConstant.haveAuth = true;
        EventBus.getDefault().register(this);
        againWithTwoSpeakers();
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertEquals("正在初始化.", ((TextView) pro.findViewById(R.id.tv_dialog_wait)).getText().toString());
        waitForStatus("转写完成", 30000);
        assertFalse(pro.isShowing());
        assertTrue(progress.toString(), progress.contains(100));
        // Rows with speakers by loudness and their start times (none for a row starting at 0).
        List<String> shown = AppLauncher.visibleTexts(player.listview);
        assertEquals(shown.toString(), 5, shown.size());
        assertTrue(shown.get(0).startsWith("讲话人1：第1段语音"));
        assertEquals("00:00:01", shown.get(1));
        assertTrue(shown.get(2).startsWith("讲话人2：第2段语音"));
        assertEquals("00:00:03", shown.get(3));
        assertTrue(shown.get(4).startsWith("讲话人1：第3段语音"));
    }

    /** Runs the app until the translation box shows text. */
    void waitForTranslation(final String expected) {
        RecorderStandIn.waitFor("the translation " + expected, 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return expected.equals(player.tranText.getText().toString());
            }
        });
        layout();
    }

    /** In edit mode, taps a row's edit icon, replaces its text and taps "done". */
    void editRow(int i, String text) {
        tap(player.imgEdit);
        layout();
        row(i).findViewById(R.id.editImg).performClick();
        assertEquals(View.VISIBLE, player.modifyLinear.getVisibility());
        assertEquals(View.GONE, player.listview.getVisibility());
        player.modifyEt.setText(text);
        tap(player.editSure);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view of the latest dialog whose text is the given one. */
    static void tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                tapText(((android.view.ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    static String tran(String to, String... rows) {
        StringBuilder text = new StringBuilder();
        for (String r : rows) {
            text.append(r).append("\n");
        }
        return ServerStandIn.translation("cmn-Hans-CN", to, text.toString());
    }

    @Test
    public void editsTextAndSpeakerTranslatesSavesSharesAndAsksOnBack() throws Exception {
        SharedPreferencesUtils.saveRecTran(true);
        wav(NAME, pcm(6000, 0));
        transcript(NAME, ROWS, "第一句\n第二句", 0, 1, tran("en-US", "第一句", "第二句"));
        openPlayer();
        assertEquals(View.VISIBLE, player.tranLayout.getVisibility());

        // A row's text edited: the whole text is translated again.
        editRow(0, "第一句改");
        assertEquals(View.GONE, player.modifyLinear.getVisibility());
        waitForTranslation(tran("en-US", "第一句改", "第二句"));
        assertEquals(Arrays.asList("甲：第一句改", "乙：第二句"), rows());

        // A speaker renamed in every row it speaks (the translation is made once, not appended).
        tap(player.imgEdit);
        layout();
        Spanned first = (Spanned) ((TextView) row(0).findViewById(R.id.content_tv)).getText();
        first.getSpans(0, 1, ClickableSpan.class)[0].onClick(row(0).findViewById(R.id.content_tv));
        assertEquals("修改讲话人", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        answerDialog("主持人");
        tap(player.editSure);
        settle(1500);
        assertEquals(tran("en-US", "第一句改", "第二句"), player.tranText.getText().toString());
        assertEquals(Arrays.asList("主持人：第一句改", "乙：第二句"), rows());

        // The settings dialog: another translation language translates again.
        tap(player.imgSetting);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.tran_layout).performClick();
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "日本語");
        settings.findViewById(R.id.tv_ok).performClick();
        waitForTranslation(tran("ja-JP", "第一句改", "第二句"));
        assertEquals("日本語", player.tvTranslation.getText().toString());

        // Save: the text with its languages and translation, and the rows.
        tap(player.imgSave);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("第一句改\n第二句\n\n0=====译文=====3\n\n" + tran("ja-JP", "第一句改", "第二句").trim(),
                FileUtils.readTxtContent(PlusConstant.mResultPath + NAME + ".txt"));
        assertTrue(FileUtils.readTxtContent(PlusConstant.mJsonPath + NAME + ".txt").contains("\"speaker\":\"主持人\""));

        // Share: the saved text goes to the system chooser.
        tap(player.imgShare);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Back after an unsaved change asks to save; yes saves and closes.
        editRow(1, "第二句改");
        waitForTranslation(tran("ja-JP", "第一句改", "第二句改"));
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("内容已修改，是否保存？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        answerDialog(null);
        assertTrue(player.isFinishing());
        assertTrue(FileUtils.readTxtContent(PlusConstant.mResultPath + NAME + ".txt").startsWith("第一句改\n第二句改\n\n"));
    }

    /** Types into the latest dialog's input (when given) and taps its OK. */
    static void answerDialog(String input) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        if (input != null) {
            ((EditText) d.findViewById(R.id.et_input)).setText(input);
        }
        d.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A user's tap: the click, then the app's main thread runs (the bound buttons drop taps until it has). */
    static void tap(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the app for ms with its clock following real time. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void aSavedTranscriptIsReadBackTheNextTimeTheFileOpens() throws Exception {
        SharedPreferencesUtils.saveRecTran(true);
        wav(NAME, pcm(500, 0), pcm(1000, 8000), pcm(1500, 0));
        // Not transcribed yet: opening it transcribes it, translating each sentence, then offers to save.
        openPlayer();
        waitForStatus("转写完成", 30000);
        final List<String> rows = rows();
        assertEquals(1, rows.size());
        settle(500);
        final String translation = player.tranText.getText().toString();
        assertEquals(ServerStandIn.translation("cmn-Hans-CN", "en-US", rows.get(0)), translation);
        answerDialog(null);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Nothing changed since: Back closes at once.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());

        // Back on the Files page, the row shows the transcript; opening it shows rows and translation.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        PlayRecordActivity again = tapFirstFile(true);
        assertEquals(rows, rows());
        assertEquals(translation.trim(), again.tranText.getText().toString());
        assertEquals("普通话", again.tvOriginal.getText().toString());
        assertEquals("English", again.tvTranslation.getText().toString());
        settle(500);
        assertEquals(rows, rows());
        assertFalse("正在转写".equals(again.resultLog.getText().toString()));
    }
}
