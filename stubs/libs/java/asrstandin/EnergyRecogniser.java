package asrstandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plain stand-in for cloud speech recognition (no served package recognises speech offline), shared
 * by the replacements of both speech SDKs. It takes 16-bit little-endian 16 kHz mono PCM, cuts it
 * into 20 ms frames and finds voiced segments by frame energy. Each segment gets its start and end
 * and a text computed from the segment itself (its number, duration and loudness); partial texts
 * come while a segment grows and a final text when it ends. For file tasks with several speakers,
 * speakers are told apart by the segments' loudness.
 */
public class EnergyRecogniser {

    /** Receives segments as they are found. */
    public interface Listener {
        void onBegin(Segment segment);

        void onPartial(Segment segment);

        void onFinal(Segment segment);
    }

    /** One voiced stretch of audio. */
    public static class Segment {
        public int index;
        public long startMs;
        public long endMs;
        /** Mean loudness of the voiced frames, dB below full scale. */
        public int db;
        public int speaker;
        public String text;
    }

    public static final int FRAME_BYTES = 640;
    private static final int FRAME_MS = 20;
    /** Frame RMS at or above this counts as voiced (about -36 dBFS). */
    private static final double VOICED_RMS = 500;
    /** Voiced frames in a row that open a segment. */
    private static final int BEGIN_FRAMES = 3;
    /** Silent frames in a row that close a segment. */
    private static final int END_FRAMES = 15;
    /** A partial text every this many frames while a segment grows. */
    private static final int PARTIAL_FRAMES = 10;

    private final Listener listener;
    private final byte[] frame = new byte[FRAME_BYTES];
    private int frameFill;
    private long frameNo;

    private int voicedRun;
    private long runStart;
    private double runSumSq;
    private long runSamples;

    private Segment current;
    private long lastVoiced;
    private int silentRun;
    private double sumSq;
    private long samples;
    private int count;

    public EnergyRecogniser(Listener listener) {
        this.listener = listener;
    }

    /** Takes the next piece of audio; any length, frames may span calls. */
    public void feed(byte[] data, int offset, int length) {
        int end = offset + length;
        int i = offset;
        while (i < end) {
            int n = Math.min(FRAME_BYTES - frameFill, end - i);
            System.arraycopy(data, i, frame, frameFill, n);
            frameFill += n;
            i += n;
            if (frameFill == FRAME_BYTES) {
                frame(frame, FRAME_BYTES);
                frameFill = 0;
            }
        }
    }

    /** End of the audio: a segment still open becomes final. */
    public void finish() {
        if (frameFill >= 2) {
            frame(frame, frameFill);
            frameFill = 0;
        }
        if (current != null) {
            close();
        }
    }

    private void frame(byte[] buf, int len) {
        double sq = 0;
        int n = len / 2;
        for (int k = 0; k < n; k++) {
            int s = (short) ((buf[2 * k] & 0xff) | (buf[2 * k + 1] << 8));
            sq += (double) s * s;
        }
        boolean voiced = n > 0 && Math.sqrt(sq / n) >= VOICED_RMS;
        long no = frameNo++;
        if (current == null) {
            if (!voiced) {
                voicedRun = 0;
                return;
            }
            if (voicedRun == 0) {
                runStart = no;
                runSumSq = 0;
                runSamples = 0;
            }
            voicedRun++;
            runSumSq += sq;
            runSamples += n;
            if (voicedRun >= BEGIN_FRAMES) {
                current = new Segment();
                current.index = ++count;
                current.startMs = runStart * FRAME_MS;
                current.endMs = (no + 1) * FRAME_MS;
                sumSq = runSumSq;
                samples = runSamples;
                lastVoiced = no;
                silentRun = 0;
                voicedRun = 0;
                describe(false);
                listener.onBegin(current);
            }
            return;
        }
        if (voiced) {
            lastVoiced = no;
            silentRun = 0;
            sumSq += sq;
            samples += n;
            current.endMs = (no + 1) * FRAME_MS;
            if ((no - runStart) % PARTIAL_FRAMES == 0) {
                describe(false);
                listener.onPartial(current);
            }
        } else if (++silentRun >= END_FRAMES) {
            close();
        }
    }

    private void close() {
        current.endMs = (lastVoiced + 1) * FRAME_MS;
        describe(true);
        Segment done = current;
        current = null;
        voicedRun = 0;
        listener.onFinal(done);
    }

    private void describe(boolean last) {
        double meanSq = samples == 0 ? 0 : sumSq / samples;
        current.db = meanSq <= 0 ? -96 : (int) Math.round(10 * Math.log10(meanSq / (32768.0 * 32768.0)));
        double seconds = (current.endMs - current.startMs) / 1000.0;
        current.text = String.format(Locale.US, last ? "第%d段语音，时长%.1f秒，音量%d分贝。" : "第%d段语音，时长%.1f秒",
                current.index, seconds, current.db);
    }

    /**
     * Splits the segments among at most {@code speakers} speakers by loudness (one-dimensional
     * k-means over the segments' dB). Speakers are numbered from 0 in order of first appearance.
     */
    public static void assignSpeakers(List<Segment> list, int speakers) {
        int k = Math.min(speakers, list.size());
        if (k <= 1) {
            for (Segment s : list) {
                s.speaker = 0;
            }
            return;
        }
        List<Integer> sorted = new ArrayList<>();
        for (Segment s : list) {
            sorted.add(s.db);
        }
        java.util.Collections.sort(sorted);
        double[] centre = new double[k];
        for (int c = 0; c < k; c++) {
            centre[c] = sorted.get((int) ((c + 0.5) * sorted.size() / k));
        }
        int[] cluster = new int[list.size()];
        for (int round = 0; round < 20; round++) {
            for (int i = 0; i < list.size(); i++) {
                int best = 0;
                for (int c = 1; c < k; c++) {
                    if (Math.abs(list.get(i).db - centre[c]) < Math.abs(list.get(i).db - centre[best])) {
                        best = c;
                    }
                }
                cluster[i] = best;
            }
            for (int c = 0; c < k; c++) {
                double sum = 0;
                int n = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (cluster[i] == c) {
                        sum += list.get(i).db;
                        n++;
                    }
                }
                if (n > 0) {
                    centre[c] = sum / n;
                }
            }
        }
        int[] label = new int[k];
        java.util.Arrays.fill(label, -1);
        int next = 0;
        for (int i = 0; i < list.size(); i++) {
            if (label[cluster[i]] < 0) {
                label[cluster[i]] = next++;
            }
            list.get(i).speaker = label[cluster[i]];
        }
    }

    /** Offset of the PCM samples in a file: past the "data" chunk header of a WAV, else 0. */
    public static int pcmOffset(byte[] file) {
        if (file.length < 12 || file[0] != 'R' || file[1] != 'I' || file[2] != 'F' || file[3] != 'F') {
            return 0;
        }
        int p = 12;
        while (p + 8 <= file.length) {
            int size = (file[p + 4] & 0xff) | (file[p + 5] & 0xff) << 8 | (file[p + 6] & 0xff) << 16 | (file[p + 7] & 0xff) << 24;
            if (file[p] == 'd' && file[p + 1] == 'a' && file[p + 2] == 't' && file[p + 3] == 'a') {
                return p + 8;
            }
            p += 8 + size;
        }
        return Math.min(44, file.length);
    }
}
