/*
 * Runs the live transcription page inside MainActivity and checks recording control, recognised
 * and translated text, saved files, licence handling and the settings dialogs. setUp resets the
 * static flags in PlusConstant and AsrManager, points the folders at this test's app folder and
 * drops the EventBus default instance, because all of these outlive a test. open() sets the
 * language preferences, launches the app, optionally connects the recorder through the scan screen
 * and switches to the second tab. Sessions start and stop through tranImg, and each wait watches
 * the PlusConstant flags. Audio comes either from PCM given to RecorderStandIn or from results
 * pushed straight into the cloud engine's listener.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.listeners.AILASRRealtimeListener;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.asr.SibichiAsr;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.ui.MainActivity;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.philips.vtr5103.utils.audio.AudioFileFunc;
import com.caltadex.philips.vtr5103.view.SelectPeopleDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.AppLauncher;
import standin.RecorderStandIn;
import standin.ServerStandIn;

/**
 * The live transcription page as MainActivity shows it, with the recorder stand-in streaming audio
 * and the server stand-in translating.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTranPageTest {

    /**
     * Both are set by open(), which every test calls first.
     */
    private MainActivity main;
    private RealTranFragment2 page;

    @Before
    public void setUp() throws Exception {
        // These flags are static and are read by the page and the recorder link, so a value left
        // by an earlier test would change how a session starts.
        PlusConstant.isConnection = false;
        PlusConstant.isRecord = false;
        PlusConstant.isPause = false;
        PlusConstant.isSpeech = false;
        PlusConstant.isSync = false;
        PlusConstant.isPhone = false;
        PlusConstant.isStartDecode = false;
        // The licence counts as held unless a test clears it before open().
        PlusConstant.haveAuth = true;
        RealTranFragment2.speechStart = false;
        // Drops the manager an earlier test built, so the engines are created again for this
        // test's page.
        AsrManager.asrManager = null;
        // PlusConstant fixed its folders in the app folder of the first test that loaded it; this
        // test's app folder is another, and the share provider only serves from the current one.
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        PlusConstant.mLocalAudioPath = folder(root, "audio");
        PlusConstant.mResultPath = folder(root, "result") + "/";
        // With the trailing "/." and a name plus ".txt" appended, the JSON files are stored as
        // dot-names inside the json folder.
        PlusConstant.mJsonPath = folder(root, "json") + "/.";
        // EventBus outlives a test: this one starts with no subscriber of an earlier test.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    private static String folder(File root, String name) {
        // mkdirs leaves existing folders in place, so calling this again is harmless.
        File f = new File(root, name);
        f.mkdirs();
        return f.getPath();
    }

    @After
    public void tearDown() {
        AppLauncher.shutdown();
    }

    /** Opens the app as a user does, taps the recorder on the scan screen, then the transcription page. */
    private void open(int from, boolean tran) throws Exception {
        open(from, tran, true);
    }

    private void open(int from, boolean tran, boolean connect) throws Exception {
        // The source index picks the engine and language; 0 and 4 are the two the tests use, and
        // the file divider "4=====译文=====1" carries these indexes.
        SharedPreferencesUtils.fromLan(from);
        SharedPreferencesUtils.toLan(1);
        SharedPreferencesUtils.saveRecTran(tran);
        main = (MainActivity) AppLauncher.launch();
        // The scan screen that MainActivity started on launch.
        final Activity scan = AppLauncher.follow(main);
        if (connect) {
            connect(scan);
        }
        BottomNavigationView nav = main.findViewById(R.id.bottomnavigationview);
        // Menu item 1 is the second tab, which shows page 1.
        nav.setSelectedItemId(nav.getMenu().getItem(1).getItemId());
        ShadowLooper.idleMainLooper();
        page = (RealTranFragment2) AppLauncher.page(main, 1);
    }

    private void connect(final Activity scan) {
        // The scan list fills in from a background scan, hence the wait for a first row.
        final ListView list = scan.findViewById(R.id.bt_list_view);
        RecorderStandIn.waitFor("the recorder listed", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The row view is built through the adapter because the list may not have been laid out
        // yet.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RecorderStandIn.waitFor("connected", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // Connecting closes the scan screen and sets the connection flag; the test waits
                // for both.
                return scan.isFinishing() && PlusConstant.isConnection;
            }
        });
    }

    static byte[] tone(int amp, int ms) {
        // At 16000 samples per second there are 16 samples per ms, so 1000 ms is 16000 samples,
        // which is 32000 bytes.
        int n = 16 * ms;
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // A 440 Hz sine with peak amp; amp 0 gives silence.
            int s = (int) (amp * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian 16-bit: the low byte first, then the high byte from the shift.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    /** Two sentences: 1 s and 0.8 s of voice with silence around them (the recogniser starts after a moment). */
    private static byte[] speech() throws Exception {
        // 1000 + 1000 + 1500 + 800 + 1000 ms is 5300 ms in all; the voiced parts are 1000 and 800
        // ms, which the recognised text reports as 1.0 and 0.8 seconds.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tone(0, 1000));
        out.write(tone(10000, 1000));
        out.write(tone(0, 1500));
        out.write(tone(10000, 800));
        out.write(tone(0, 1000));
        return out.toByteArray();
    }

    /** Waits until the view shows part and, when sentenceEnd, ends with a final sentence's "。". */
    private void waitText(final String what, final TextView view, final String part, final boolean sentenceEnd) {
        RecorderStandIn.waitFor(what, 15000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                String text = view.getText().toString();
                // With sentenceEnd the text must end in "。", so a partial result that already
                // contains the part is not enough.
                return text.contains(part) && (!sentenceEnd || text.endsWith("。"));
            }
        });
    }

    private void startSession() {
        // The session has started only once both the record flag and the speech flag are set.
        click(page.tranImg);
        RecorderStandIn.waitFor("recording", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return PlusConstant.isRecord && PlusConstant.isSpeech;
            }
        });
    }

    private void stopSession() throws InterruptedException {
        // Waits 2.1 s in real time before the stop tap.
        Thread.sleep(2100);
        click(page.tranImg);
        RecorderStandIn.waitFor("stopped", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return !PlusConstant.isRecord && !PlusConstant.isSpeech;
            }
        });
    }

    @Test
    public void liveTranscriptionOnTheCloudEngineTranslatesEachSentenceAndSavesOnStop() throws Exception {
        // Cloud engine (index 4) with translation on.
        open(4, true);
        RecorderStandIn.givePcm(speech());
        startSession();
        // Starting the session sends the start command to the recorder.
        assertTrue(RecorderStandIn.received("APP&STA"));
        waitText("second sentence", page.edResult, "第2段语音", true);
        waitText("translation", page.tranResult, "[cmn-Hans-CN>en-US]第2段语音", true);
        // Each sentence reports its voiced length; the loudness is a negative number, so only its
        // form is checked.
        assertTrue(page.edResult.getText().toString().matches("第1段语音，时长1\\.0秒，音量-\\d+分贝。第2段语音，时长0\\.8秒.*"));
        stopSession();
        assertTrue(RecorderStandIn.received("APP&STO"));
        assertEquals(getString(R.string.tv_stop_rec), page.tvLog.getText().toString());
        String saved = FileUtils.readTxtContent(PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt");
        // The saved transcript holds the recognised rows, the divider with the from and to
        // indexes, and the translated rows.
        assertTrue(saved, saved.contains("第2段语音") && saved.contains("4=====译文=====1")
                && saved.contains("[cmn-Hans-CN>en-US]第1段语音"));
        assertTrue(new File(PlusConstant.mJsonPath + AudioFileFunc.AUDIO_NAME + ".txt").exists());
    }

    @Test
    public void stopTappedWhileTheRecordingIsPausedEndsRecordingAndSession() throws Exception {
        // Translation off; the pause comes from the Record page, which shares the recording with
        // this page.
        open(4, false);
        startSession();
        // The pause button of the Record page.
        click(main.findViewById(R.id.img_record_start));
        RecorderStandIn.waitFor("paused", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return PlusConstant.isPause;
            }
        });
        // Commands recorded so far are dropped, so the checks below see only what the stop sends.
        RecorderStandIn.clearCommands();
        stopSession();
        assertTrue(RecorderStandIn.received("APP&STO"));
        // Stopping while paused must not resume the recording first.
        assertFalse(RecorderStandIn.received("APP&RESU"));
        assertEquals(getString(R.string.tv_stop_rec), page.tvLog.getText().toString());
    }

    private void waitRefusal() {
        RecorderStandIn.waitFor("the refusal", 15000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return ShadowToast.showedToast(getString(R.string.auth_error));
            }
        });
    }

    private boolean broadcast(String action) {
        for (Intent i : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startWithoutLicenceAsksForItAndShowsTheRefusal() throws Exception {
        // Must be cleared before open(), because the first connection already checks the licence.
        PlusConstant.haveAuth = false;
        open(4, false);
        // The first connection already asks for the licence (retried, then refused).
        waitRefusal();
        // Old toasts and broadcasts are cleared so the checks below see only what the tap causes.
        ShadowToast.reset();
        shadowOf(main.getApplication()).clearBroadcastIntents();
        click(page.tranImg);
        // The tap asks for the licence by broadcast.
        assertTrue(broadcast("com.caltadex.philips.vtr5103.TO_AUTH"));
        waitRefusal();
        assertTrue(broadcast("com.caltadex.philips.vtr5103.AUTH_ERROR"));
        assertFalse(PlusConstant.haveAuth);
        assertFalse(PlusConstant.isSpeech);
        // Without a licence the recorder is never told to start.
        assertFalse(RecorderStandIn.received("APP&STA"));
    }

    @Test
    public void baiduSessionThenSaveShareAndEditBringsTheEditedRowsBack() throws Exception {
        // Engine index 0 with translation off.
        open(0, false);
        RecorderStandIn.givePcm(speech());
        startSession();
        waitText("second sentence", page.edResult, "第2段语音", true);
        stopSession();
        String rows = FileUtils.getShareTxt(page.lyricsArrayList);
        // (?s) lets "." match line breaks, so both sentences are found across the shared rows.
        assertTrue(rows, rows.matches("(?s)第1段语音，时长1\\.0秒.*第2段语音.*"));

        click(page.tvSave);
        assertTrue(ShadowToast.showedToast(getString(R.string.save_success)));
        String txt = PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt";
        // The saved file starts with the text shown on the page; anything after it is not checked.
        assertTrue(FileUtils.readTxtContent(txt).startsWith(page.edResult.getText().toString()));

        shadowOf(main).clearNextStartedActivities();
        click(page.tvShare);
        Intent share = shadowOf(main).getNextStartedActivity();
        // The share may start a send intent directly or through a chooser, so either is accepted.
        assertTrue(share.toString(), share.toString().contains("SEND") || share.toString().contains("CHOOSER"));

        click(page.tvEdit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), edit.getComponent().getClassName());
        // The edit flag opens the player in edit mode with the page's rows.
        assertTrue(edit.getBooleanExtra("isEdit", false));
        SyncBean bean = (SyncBean) edit.getSerializableExtra("syncFileBean");
        assertEquals(AudioFileFunc.AUDIO_NAME, bean.getFileName());
        assertEquals(page.lyricsArrayList.size(), bean.getLyricsList().size());

        // The edit result comes back as Gson JSON of the rows under "recStr"; a single row
        // replaces all of the page's rows.
        ArrayList<Lyrics> edited = new ArrayList<>();
        edited.add(new Lyrics("改过的第一句。", 0, 0, ""));
        Intent result = new Intent().putExtra("recStr", new Gson().toJson(edited)).putExtra("tranStr", "");
        // The result is delivered to the request that started the editor, as if the editor had
        // closed with OK.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.lyricsArrayList.size());
        assertEquals("改过的第一句。", page.lyricsArrayList.get(0).txt);
        assertEquals(1, page.listview.getAdapter().getCount());
        click(page.tvSave);
        // Saving again writes the edited row, ending with a line break.
        assertTrue(FileUtils.readTxtContent(txt).startsWith("改过的第一句。\n"));
    }

    /** Clicks the view showing text in the dialog shown last. */
    private static void clickInDialog(String text) {
        // Searches the whole window's view tree, since the dialog's list rows have no known ids.
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // Depth-first: the first TextView whose full text equals the text wins, and later equal
        // views are never reached.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        // Null when no view in this branch shows the text; clickInDialog turns that into a failed
        // assertion.
        return null;
    }

    @Test
    public void languageAndTranslationSettingsAndSpeakerCount() throws Exception {
        // Settings need no recorder, so the connection step is skipped.
        open(0, false, false);
        click(page.tranSetting);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Opens the language list as a dialog; the pick below closes it.
        settings.findViewById(R.id.rec_layout).performClick();
        clickInDialog("中英文（区分讲话人）");
        settings.findViewById(R.id.tran_layout).performClick();
        // While translation is off, the translation row opens nothing, so the latest dialog is
        // still the closed language list.
        assertFalse("translation row needs translation on", ShadowDialog.getLatestDialog().isShowing());
        settings.findViewById(R.id.tran_check).performClick();
        settings.findViewById(R.id.tran_layout).performClick();
        clickInDialog("日本語");
        // OK saves the choices and closes the settings dialog.
        settings.findViewById(R.id.tv_ok).performClick();
        assertFalse(settings.isShowing());
        assertEquals("中英文（区分讲话人）", page.tvFrom.getText().toString());
        assertEquals("日本語", page.tvTo.getText().toString());
        assertEquals(View.VISIBLE, page.tranLayout.getVisibility());
        // The speaker-distinguishing option is index 4 and Japanese is index 3 in the lists.
        assertEquals(4, SharedPreferencesUtils.getFromLan());
        assertEquals(3, SharedPreferencesUtils.getToLan());
        assertTrue(SharedPreferencesUtils.getRecTran());

        // An array, so the anonymous callback can write the picked count.
        final int[] picked = {-1};
        SelectPeopleDialog people = new SelectPeopleDialog(main);
        SelectPeopleDialog.OnSelectPeopleCallBack callBack = new SelectPeopleDialog.OnSelectPeopleCallBack() {
            @Override
            public void onSureClick(int num, boolean isRec) {
                picked[0] = num;
            }

            @Override
            public void onCancelClick() {
            }
        };
        people.showPeopleDialog(callBack);
        // The three-speaker choice; the close row stays hidden.
        people.findViewById(R.id.speak_3).performClick();
        assertEquals(View.GONE, people.findViewById(R.id.closeLayout).getVisibility());
        ((CheckBox) people.findViewById(R.id.people_check)).setChecked(true);
        people.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, picked[0]);
        // With the box checked, the saved flag reads false.
        assertFalse(SharedPreferencesUtils.getPeopleRec());
        // Shown again and left alone: the 8 s countdown confirms the last choice.
        people.showPeopleDialog(callBack);
        // Reset after showing, so only the countdown's confirmation can set it.
        picked[0] = -1;
        // Nine seconds passes the 8 s countdown.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(3, picked[0]);
        assertFalse(people.isShowing());
    }

    private AILASRRealtimeListener cloudListener() throws Exception {
        // The listener is a private field of the cloud engine; reading it lets tests feed results
        // and errors straight in. Tests call this after startSession.
        Field f = SibichiAsr.class.getDeclaredField("ailasrRealtimeListener");
        f.setAccessible(true);
        return (AILASRRealtimeListener) f.get(AsrManager.getInstance().sibichiAsr);
    }

    private static AIResult result(String json) {
        AIResult r = new AIResult();
        // Type 0 with a JSON string, the form the page parses.
        r.setResultType(0);
        r.setResultObject(json);
        return r;
    }

    @Test
    public void cloudResultsPartialFinalAndAuthorisationFailure() throws Exception {
        open(4, false);
        startSession();
        AILASRRealtimeListener cloud = cloudListener();
        // errno 8 is a partial result read from "var"; errno 0 is a final one read from "onebest".
        cloud.onResults(result("{\"errno\":8,\"data\":{\"var\":\"你好\"}}"));
        ShadowLooper.idleMainLooper();
        assertEquals("你好", page.edResult.getText().toString());
        assertEquals("你好", page.lyricsArrayList.get(0).txt);
        // The final result replaces the partial, and the next partial is added after it in the
        // same row.
        cloud.onResults(result("{\"errno\":0,\"data\":{\"onebest\":\"你好世界。\"}}"));
        cloud.onResults(result("{\"errno\":8,\"data\":{\"var\":\"再见\"}}"));
        ShadowLooper.idleMainLooper();
        // "你好世界。" plus the partial "再见" gives one row, "你好世界。再见".
        assertEquals("你好世界。再见", page.edResult.getText().toString());
        assertEquals("你好世界。再见", page.lyricsArrayList.get(0).txt);

        // This error code shows the auth_error text, stops speech and sends the stop command.
        cloud.onError(new AIError(70629, "auth failed"));
        ShadowLooper.idleMainLooper();
        assertEquals(getString(R.string.auth_error), page.tvLog.getText().toString());
        assertFalse(PlusConstant.isSpeech);
        assertTrue(RecorderStandIn.received("APP&STO"));
        String saved = FileUtils.readTxtContent(PlusConstant.mResultPath + AudioFileFunc.AUDIO_NAME + ".txt");
        // The text is saved even though the session ended with an error.
        assertTrue(saved, saved.startsWith("你好世界。"));
    }

    @Test
    public void twoLongSentencesTranslatedAtOnceComeBackWhole() throws Exception {
        open(4, true);
        startSession();
        AILASRRealtimeListener cloud = cloudListener();
        final String[] sentences = new String[2];
        for (int n = 0; n < 2; n++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 40; i++) {
                sb.append("第").append(i).append(n == 0 ? "句讲预算，" : "句讲计划，");
            }
            // Drops the last comma and ends with "。", so each result is one final sentence of 40
            // clauses.
            sentences[n] = sb.substring(0, sb.length() - 1) + "。";
            // Both sentences are sent before any wait, so their translations are requested close
            // together.
            cloud.onResults(result("{\"errno\":0,\"data\":{\"onebest\":\"" + sentences[n] + "\"}}"));
        }
        // Each translation must appear whole, compared with the text the translation helper builds
        // for the same sentence.
        RecorderStandIn.waitFor("both translations", 15000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                String shown = page.tranResult.getText().toString();
                return shown.contains(ServerStandIn.translation("cmn-Hans-CN", "en-US", sentences[0]))
                        && shown.contains(ServerStandIn.translation("cmn-Hans-CN", "en-US", sentences[1]));
            }
        });
    }

    @Test
    public void lostAuthorisationDropsTheLicenceAndAsksForItAgain() throws Exception {
        open(4, false);
        startSession();
        shadowOf(main.getApplication()).clearBroadcastIntents();
        // This error code drops the licence, stops speech and asks for the licence again.
        cloudListener().onError(new AIError(72150, "401"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(getString(R.string.identify_error2)));
        assertFalse(PlusConstant.haveAuth);
        assertFalse(PlusConstant.isSpeech);
        assertEquals(getString(R.string.identify_error), page.tvLog.getText().toString());
        assertTrue(broadcast("com.caltadex.philips.vtr5103.TO_AUTH"));
        // The page keeps the auth failure in this flag.
        assertTrue(page.isAuthError);
    }

    /** A tap; ButterKnife takes the next tap only after the main thread has run. */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String getString(int id) {
        return main.getString(id);
    }
}
