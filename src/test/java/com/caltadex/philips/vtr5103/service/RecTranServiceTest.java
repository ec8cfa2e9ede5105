/*
 * Drives RecTranService only through the default EventBus. setUp resets the bus singleton and
 * AsrManager.asrManager, creates the service and registers the test, whose onBack keeps each BACK_
 * event. Each test builds a 16 kHz mono WAV from tone and silence segments and posts
 * START_AUDIO_TXT with its path. waitBack then polls the kept events for the status the test
 * expects.
 */
package com.caltadex.philips.vtr5103.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltadex.philips.vtr5103.asr.AsrManager;
import com.caltadex.philips.vtr5103.bean.Event;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.bean.RecorderActions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File transcription with speakers through RecTranService as the player screens use it: the
 * START_AUDIO_TXT event uploads the WAV, creates the task, reports progress and returns the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RecTranServiceTest {

    /**
     * Built fresh in each setUp and destroyed in tearDown, after the test has left the bus.
     */
    private ServiceController<RecTranService> service;
    /**
     * Replies in arrival order; the START_AUDIO_TXT request also reaches onBack, so the BACK_
     * filter keeps requests out of this list.
     */
    private final List<Event.RecTranEvent> back = new ArrayList<>();

    /**
     * With MAIN delivery, an event posted from another thread waits in the main looper's queue,
     * which waitBack drains on each round.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBack(Event.RecTranEvent event) {
        if (event.status.name().startsWith("BACK_")) {
            back.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // EventBus and the engines outlive a test: this one starts with none of an earlier test's.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        AsrManager.asrManager = null;
        // Created only after the reset, so any use of EventBus.getDefault() during onCreate gets
        // the new instance this test registers on next.
        service = Robolectric.buildService(RecTranService.class).create();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.destroy();
    }

    /** 16 kHz mono 16-bit tone of amplitude amp lasting ms, or silence for amp 0. */
    static byte[] tone(int amp, int ms) {
        // At 16 kHz there are 16 samples per millisecond: 1000 ms gives 16000 samples and 32000
        // bytes.
        int n = 16 * ms;
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // A 440 Hz sine, stored low byte first; an amp up to 32767 fits a signed 16-bit
            // sample.
            int s = (int) (amp * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    static File wav(String name, byte[]... parts) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            pcm.write(p);
        }
        int len = pcm.size();
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        FileOutputStream out = new FileOutputStream(f);
        // A 44-byte PCM header: RIFF size 36 + len, then a 16-byte fmt chunk with format 1, one
        // channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2 and 16 bits, then the data
        // chunk of len bytes.
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        out.write(le(36 + len, 4));
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        out.write(le(16, 4));
        out.write(le(1, 2));
        out.write(le(1, 2));
        out.write(le(16000, 4));
        out.write(le(32000, 4));
        out.write(le(2, 2));
        out.write(le(16, 2));
        out.write(new byte[]{'d', 'a', 't', 'a'});
        out.write(le(len, 4));
        pcm.writeTo(out);
        out.close();
        return f;
    }

    /**
     * Gives n bytes of v, least significant first: le(16000, 4) is 0x80, 0x3E, 0, 0.
     */
    private static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    /**
     * Returns the earliest kept event with this status. Between scans it idles the main looper and
     * sleeps 10 ms; after 10 seconds it fails with the count of events seen.
     */
    private Event.RecTranEvent waitBack(RecorderActions status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Event.RecTranEvent e : back) {
                if (e.status == status) {
                    return e;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + status + " in " + back.size() + " events");
    }

    @Test
    public void fileTaskReturnsRowsWithTimesAndSpeakersByLoudness() throws Exception {
        // Loud, quiet and loud speech of 1 s each, starting at 0.0, 1.5 and 3.0 s. They are
        // separated by 0.5 s of silence, with 0.3 s of silence at the end.
        File f = wav("two_speakers.wav", tone(12000, 1000), tone(0, 500), tone(1500, 1000), tone(0, 500),
                tone(12000, 1000), tone(0, 300));
        // The second argument is 2 here and 1 in the test that expects empty speaker labels.
        EventBus.getDefault().post(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, 2, f.getPath(), 0));

        ArrayList<Lyrics> rows = waitBack(RecorderActions.BACK_AUDIO_LASTRESULT).mList;
        assertNotNull(waitBack(RecorderActions.BACK_UPLOAD_AUDIO_FILE_PROGRESS));
        boolean done = false;
        for (Event.RecTranEvent e : back) {
            if (e.status == RecorderActions.BACK_START_AUDIO_TXT_PROGRESS && e.pro == 100) {
                done = true;
            }
        }
        assertTrue(done);
        assertEquals(rows.toString(), 3, rows.size());
        assertEquals("讲话人1", rows.get(0).speaker);
        assertEquals("讲话人2", rows.get(1).speaker);
        assertEquals("讲话人1", rows.get(2).speaker);
        assertEquals(0.0, rows.get(0).start, 0.05);
        assertEquals(1.0, rows.get(0).end, 0.05);
        assertEquals(1.5, rows.get(1).start, 0.05);
        assertEquals(2.5, rows.get(1).end, 0.05);
        assertEquals(3.0, rows.get(2).start, 0.05);
        // The middle row lasts 2.5 − 1.5 = 1.0 s, and its text carries that length.
        assertTrue(rows.get(1).txt, rows.get(1).txt.contains("1.0秒"));
        f.delete();
    }

    @Test
    public void oneSpeakerJoinsSentencesLessThanThreeSecondsApartWithoutLabels() throws Exception {
        // Speech at 0.0–1.0, 2.0–2.5 and 6.0–6.5 s. The 1.0 s gap joins the first two into row 0,
        // ending at 2.5; the 3.5 s gap starts row 1 at 6.0.
        File f = wav("one_speaker.wav", tone(8000, 1000), tone(0, 1000), tone(8000, 500), tone(0, 3500),
                tone(8000, 500), tone(0, 300));
        // A phone set to a language that writes decimals with a comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        ArrayList<Lyrics> rows;
        try {
            EventBus.getDefault().post(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, 1, f.getPath(), 0));
            rows = waitBack(RecorderActions.BACK_AUDIO_LASTRESULT).mList;
        } finally {
            // Restored even when waitBack times out, so later tests keep their locale.
            Locale.setDefault(locale);
        }
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals("", rows.get(0).speaker);
        assertEquals(0.0, rows.get(0).start, 0.05);
        assertEquals(2.5, rows.get(0).end, 0.05);
        assertTrue(rows.get(0).txt, rows.get(0).txt.startsWith("第1段语音") && rows.get(0).txt.contains("第2段语音"));
        assertEquals(6.0, rows.get(1).start, 0.05);
        f.delete();
    }

    @Test
    public void aFileThatCannotBeUploadedComesBackAsTheJsonError() throws Exception {
        EventBus.getDefault().post(new Event.RecTranEvent(RecorderActions.START_AUDIO_TXT, 2, "/no/such/file.wav", 0));

        JSONObject error = new JSONObject(waitBack(RecorderActions.BACK_AUDIO_ERROR).result);
        assertEquals("70911", error.getString("errId"));
        assertTrue(error.getString("error").length() > 0);
        for (Event.RecTranEvent e : back) {
            assertFalse(e.status == RecorderActions.BACK_AUDIO_LASTRESULT);
        }
    }
}
