/*
 * Each test writes a transcript and a one-second silent WAV under NAME, then opens
 * PlayRecordActivity with a SyncBean as its intent extra. It waits with waitFor for a condition
 * and with settle for the requests to stop. Results are compared with ServerStandIn: the
 * translation it gives for the whole text, and the ordered list of request actions it recorded.
 * setUp and tearDown reset the static NetConstant state, start and stop the server and delete the
 * files, so no test inherits another's token, error count or server choice.
 */
package com.caltadex.philips.vtr5103.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;
import com.caltadex.tranlibrary.net.NetConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.MediaStandIn;
import standin.ServerStandIn;

/**
 * Translation in the player, through TranPresenter and the stand-in server: a transcript saved
 * without its translation is translated when the player opens it, with the presenter's
 * branches: equal languages, long text in chunks, the switch to the fallback server, and the end
 * of retries when the server is gone. Reading the translation aloud piece by piece.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRecordTranTest {

    /**
     * One base name is shared by the transcript in mResultPath and the recording in
     * mSyncAudioPath.
     */
    private static final String NAME = "20240301_101010";
    private static final String AUDIO = PlusConstant.mSyncAudioPath + "/" + NAME + ".wav";
    /**
     * Kept so tearDown can pause, stop and destroy the activity; it stays null in a test that
     * never opens one.
     */
    private ActivityController<PlayRecordActivity> controller;

    /** The translation state is static and outlives a test. */
    private static void resetTranslation() {
        // Puts back NetConstant's initial values: no tk fetched yet, an empty tk, no errors and
        // the first server.
        NetConstant.firstApp = false;
        NetConstant.tk = "";
        NetConstant.errorCount = 0;
        NetConstant.type = 0;
    }

    @Before
    public void setUp() throws Exception {
        resetTranslation();
        ServerStandIn.start();
        ServerStandIn.clear();
        MediaStandIn.install();
        SharedPreferencesUtils.saveRecTran(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerStandIn.stop();
        resetTranslation();
        FileUtils.deleteFile(PlusConstant.mResultPath + NAME + ".txt");
        FileUtils.deleteFile(AUDIO);
        FileUtils.deleteFile(PlusConstant.playDir);
    }

    /** Opens the player as the file list does, on a transcript saved with an empty translation. */
    private PlayRecordActivity open(String text, int recItem, int tranItem) throws Exception {
        return open(text, recItem, tranItem, "");
    }

    /**
     * The transcript is the text, a blank line, recItem=====译文=====tranItem, a blank line and the
     * translation. The assertions tie items 0 and 1 to cmn-Hans-CN and en-US, and item 3 to ja-JP.
     */
    private PlayRecordActivity open(String text, int recItem, int tranItem, String translation) throws Exception {
        FileUtils.writeText(PlusConstant.mResultPath + NAME + ".txt",
                text + "\n\n" + recItem + "=====译文=====" + tranItem + "\n\n" + translation);
        // One second of silence as the recording.
        FileOutputStream out = new FileOutputStream(AUDIO);
        // 44 header bytes plus 32000 zero bytes make 16000 samples of 16-bit mono silence, one
        // second at a byte rate of 32000.
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
        out.write(wav.array());
        out.close();
        SyncBean bean = new SyncBean();
        bean.setFileName(NAME);
        bean.setFilePath(AUDIO);
        bean.setTransfer(true);
        Intent intent = new Intent().putExtra("syncFileBean", bean);
        // setup() runs the activity through create, start and resume, so the player reads the
        // transcript as it opens.
        controller = Robolectric.buildActivity(PlayRecordActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Polls for up to 10 s. Each round idles the main looper so results posted there are applied,
     * then sleeps 20 ms for the request threads.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the main looper and the requests have been quiet for a while. */
    private static void settle() throws Exception {
        // Returns only after 15 rounds in a row with the request count unchanged, about 300 ms of
        // sleep; counts of 0, 2, 2 reset quiet at the change to 2. There is no deadline, so it
        // waits as long as requests keep coming.
        int quiet = 0;
        int last = -1;
        while (quiet < 15) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            int now = ServerStandIn.requests().size();
            quiet = now == last ? quiet + 1 : 0;
            last = now;
        }
    }

    private static String shown(PlayRecordActivity activity) {
        return activity.tranText.getText().toString();
    }

    /**
     * An immutable list of n copies, used to spell out expected request sequences.
     */
    private static List<String> times(String action, int n) {
        return Collections.nCopies(n, action);
    }

    @Test
    public void openingAnUntranslatedTranscriptShowsItsTranslation() throws Exception {
        final String text = "今天下午开会。讨论预算";
        final PlayRecordActivity activity = open(text, 0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown(activity).isEmpty();
            }
        });
        settle();
        assertEquals(ServerStandIn.translation("cmn-Hans-CN", "en-US", text), shown(activity));
        // With no tk fetched yet, one getTk comes before the translation request.
        assertEquals(Arrays.asList("getTk", "getGoogleTrans"), ServerStandIn.requests());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void equalLanguagesEchoTheTextWithoutARequest() throws Exception {
        // Items 1 and 1 are the same language, so the text itself is shown.
        PlayRecordActivity activity = open("Hello there.", 1, 1);
        settle();
        assertEquals("Hello there.", shown(activity));
        assertTrue(ServerStandIn.requests().isEmpty());
    }

    @Test
    public void longTextIsTranslatedInChunksJoinedInOrder() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            sb.append("第").append(i).append("句话说的是预算和计划，");
        }
        // The last comma becomes 。 and the length stays 410: ten sentences of 13 characters for i
        // 0 to 9, and twenty of 14 for i 10 to 29.
        final String text = sb.toString().substring(0, sb.length() - 1) + "。";
        assertTrue(text.length() > 400);
        final PlayRecordActivity activity = open(text, 0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown(activity).isEmpty();
            }
        });
        settle();
        // The chunks' results, joined in order, must equal the translation of the whole text in
        // one piece.
        assertEquals(ServerStandIn.translation("cmn-Hans-CN", "en-US", text), shown(activity));
        List<String> expected = new ArrayList<>();
        expected.add("getTk");
        // (410 + 199) / 200 = 3 translation requests after the single getTk.
        expected.addAll(times("getGoogleTrans", (text.length() + 199) / 200));
        assertEquals(expected, ServerStandIn.requests());
    }

    @Test
    public void refusedTokenSwitchesToTheFallbackAfterThreeErrors() throws Exception {
        // A token from before the server restarted: the first server answers with an HTML page.
        NetConstant.firstApp = true;
        NetConstant.tk = "123.456";
        final String text = "明天出差。";
        final PlayRecordActivity activity = open(text, 0, 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown(activity).isEmpty();
            }
        });
        settle();
        assertEquals(ServerStandIn.translation("cmn-Hans-CN", "ja-JP", text), shown(activity));
        // Because firstApp is true and a tk is set, there is no getTk. Three refused
        // getGoogleTrans requests are followed by one getTransRes to the fallback, and
        // NetConstant.type ends at 1.
        List<String> expected = new ArrayList<>(times("getGoogleTrans", 3));
        expected.add("getTransRes");
        assertEquals(expected, ServerStandIn.requests());
        assertEquals(1, NetConstant.type);
    }

    @Test
    public void serverGoneGivesOneErrorToastAndRetriesStop() throws Exception {
        NetConstant.firstApp = true;
        NetConstant.tk = "123.456";
        ServerStandIn.stop();
        final PlayRecordActivity activity = open("明天出差。", 0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        // The first server failed (1000): the fallback is tried once, fails (1002) and is reported.
        assertEquals(1, NetConstant.type);
        // Half a second more, then settle, gives any further retry time to show a second toast or
        // change the text.
        Thread.sleep(500);
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.tran_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", shown(activity));
    }

    /** The blue span over the piece being read, as [start, end], or null. */
    private static int[] highlight(PlayRecordActivity activity) {
        Spanned text = (Spanned) activity.tranText.getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // 0xFF0000FF is opaque blue; the first such span found is returned.
            if (span.getForegroundColor() == 0xFF0000FF) {
                return new int[]{text.getSpanStart(span), text.getSpanEnd(span)};
            }
        }
        return null;
    }

    @Test
    public void readingAloudPlaysThePiecesInOrderAndASecondTapStops() throws Exception {
        // The pieces are [0,12), Hello there with its comma; [12,25), how are you? with its
        // leading space; and [25,31), Fine.
        final String translation = "Hello there, how are you? Fine.";
        final PlayRecordActivity activity = open("你好，你好吗？还好。", 0, 1, translation);
        settle();
        activity.findViewById(R.id.img_tts).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String[] clips = new File(PlusConstant.playDir).list();
                return activity.isSpeak && clips != null && clips.length == 3;
            }
        });
        settle();
        // Each piece up to its delimiter is fetched as speech of the piece's own length.
        assertEquals(times("getTTS", 3), ServerStandIn.requests());
        // Each clip is 44 header bytes plus 32 bytes per millisecond of speech, the 16 kHz 16-bit
        // mono rate; the spoken text leaves out the delimiter.
        assertEquals(44 + 32 * ServerStandIn.speechMillis("Hello there"),
                new File(PlusConstant.playDir + "/0.mp3").length());
        assertEquals(44 + 32 * ServerStandIn.speechMillis(" how are you"),
                new File(PlusConstant.playDir + "/1.mp3").length());
        assertArrayEquals(new int[]{0, 12}, highlight(activity));

        // Advancing the looper by the first clip's length ends it and moves the highlight to the
        // second piece.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServerStandIn.speechMillis("Hello there")));
        assertArrayEquals(new int[]{12, 25}, highlight(activity));
        assertTrue(activity.isSpeak);

        // The second tap stops reading: after 5 s no highlight is left, the plain translation is
        // back and no further speech is requested.
        activity.findViewById(R.id.img_tts).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isSpeak);
        assertNull(highlight(activity));
        assertEquals(translation, shown(activity));
        assertEquals(3, ServerStandIn.requests().size());
    }

    @Test
    public void aClipThatCannotBeReadIsSkipped() throws Exception {
        final PlayRecordActivity activity = open("你好，你好吗？还好。", 0, 1, "Hello there, how are you? Fine.");
        settle();
        // Registered by path before the clip exists, so setting 1.mp3 as a data source throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(PlusConstant.playDir, "1.mp3").getPath()),
                new IOException("unreadable"));
        // As on a phone, a player started before it is prepared throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        activity.findViewById(R.id.img_tts).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String[] clips = new File(PlusConstant.playDir).list();
                return activity.isSpeak && clips != null && clips.length == 3;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServerStandIn.speechMillis("Hello there")));
        // Once the first clip ends, the unreadable second is passed over and the third piece,
        // [25,31), is highlighted while reading goes on.
        assertArrayEquals(new int[]{25, 31}, highlight(activity));
        assertTrue(activity.isSpeak);
    }

    @Test
    public void speechThatDoesNotArriveEndsReadingAloudAndKeepsTheText() throws Exception {
        final String translation = "Hello there.";
        final PlayRecordActivity activity = open("你好。", 0, 1, translation);
        settle();
        // Stopped after the translation has been shown, so only the speech request fails.
        ServerStandIn.stop();
        activity.findViewById(R.id.img_tts).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "翻译失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After 11 s of looper time, the translation is still shown and reading has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(translation, shown(activity));
        assertFalse(activity.isSpeak);
    }
}
