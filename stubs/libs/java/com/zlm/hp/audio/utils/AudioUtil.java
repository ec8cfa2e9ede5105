package com.zlm.hp.audio.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the audio-file utility library, which is not served. It covers only what the app
 * calls: {@code getAudioFileReaderByFilePath(path).read(file).getDuration()}, the length of a WAV
 * recording in milliseconds, read from its RIFF header ("fmt " byte rate and "data" size). A file
 * that is not a readable WAV gives a duration of 0, which the callers treat as unknown.
 */
public class AudioUtil {

    /** Returns the reader for the file's format; only WAV is handled. */
    public static AudioFileReader getAudioFileReaderByFilePath(String filePath) {
        return new AudioFileReader();
    }

    /** Reads the header of a WAV file. */
    public static class AudioFileReader {

        public AudioInfo read(File file) {
            long duration = 0;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                byte[] head = new byte[12];
                raf.readFully(head);
                if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                        || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                    return new AudioInfo(0);
                }
                long byteRate = 0;
                byte[] chunk = new byte[8];
                while (raf.getFilePointer() + 8 <= raf.length()) {
                    raf.readFully(chunk);
                    String id = new String(chunk, 0, 4, "US-ASCII");
                    long size = le32(chunk, 4);
                    long body = raf.getFilePointer();
                    if ("fmt ".equals(id)) {
                        byte[] fmt = new byte[16];
                        raf.readFully(fmt);
                        byteRate = le32(fmt, 8);
                    } else if ("data".equals(id)) {
                        // A header written before the recording ended may declare more (or 0)
                        // bytes than the file holds: the bytes on disk count.
                        long onDisk = raf.length() - body;
                        if (size == 0 || size > onDisk) {
                            size = onDisk;
                        }
                        if (byteRate > 0) {
                            duration = size * 1000 / byteRate;
                        }
                        break;
                    }
                    raf.seek(body + size + (size & 1));
                }
            } catch (IOException e) {
                duration = 0;
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return new AudioInfo(duration);
        }

        private static long le32(byte[] b, int off) {
            return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16
                    | (b[off + 3] & 0xffL) << 24;
        }
    }

    /** What the reader found: the duration in milliseconds (0 = unknown). */
    public static class AudioInfo {
        private final long duration;

        AudioInfo(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }
    }
}
