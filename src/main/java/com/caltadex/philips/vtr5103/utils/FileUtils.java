/*
 * Static file helpers. Text is read and written as UTF-8 through one shared write routine. saveTxt
 * stores transcript rows twice: as plain text built by getShareTxt and as Gson JSON. readTxtFile
 * splits a saved transcript on its marker line. cutAudioFile walks the RIFF chunks of a WAV, turns
 * seconds into byte offsets aligned to whole sample frames, and writes a new 44-byte header
 * followed by the copied data; the little-endian helpers readInt and writeInt support this. I/O
 * errors are logged through Logger and returned as false or "" rather than thrown.
 */
package com.caltadex.philips.vtr5103.utils;

import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for recordings and transcripts: text files, the saved transcript layout and WAV
 * cutting.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    /** Middle line of a saved transcript: "recIndex=====译文=====tranIndex" */
    private static final String TRAN_LINE = "\\d+=====译文=====\\d+";

    /**
     * Deletes a file or a whole folder. A null or missing path does nothing.
     */
    public static boolean deleteFile(String path) {
        // A null path returns false without touching the disk.
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty folder. Failures on children
     * are ignored, and the return value only reflects deleting this file.
     */
    private static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        // listFiles returns null for a plain file, so the loop is skipped for files.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The whole text of a file, "" when it is missing or unreadable.
     */
    public static String readTxtContent(String path) {
        // isFile also rejects folders, so a folder path returns "".
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // All bytes are collected first and decoded as UTF-8 once. A multi-byte character
            // split across two reads is therefore not broken.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "readTxtContent: 读取失败" + e.getMessage());
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Overwrites the file with the text, creating its folder first.
     */
    public static boolean writeText(String path, String content) {
        return write(path, content, false);
    }

    /**
     * Appends one "key=value" line, creating the file when missing.
     */
    public static void writeCityInfo(String path, String key, String value) {
        write(path, key + "=" + value + "\n", true);
    }

    private static boolean write(String path, String content, boolean append) {
        File file = new File(path);
        // getParentFile is null for a bare name such as "a.txt". The result of mkdirs is ignored;
        // if the folder could not be made, the open below fails and returns false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Writer writer = null;
        try {
            // Uses the same encoding as readTxtContent, so text written here reads back unchanged.
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            writer.write(content);
            writer.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "write: 写入失败" + e.getMessage());
            return false;
        } finally {
            close(writer);
        }
    }

    /**
     * The text of all rows, one line per non-empty row.
     */
    public static String getShareTxt(List<Lyrics> list) {
        StringBuilder sb = new StringBuilder();
        if (list == null) {
            return "";
        }
        for (Lyrics lyrics : list) {
            // Skips null rows and empty text. For example, texts "a", "" and "b" give "a\nb\n".
            if (lyrics != null && lyrics.txt != null && lyrics.txt.length() > 0) {
                sb.append(lyrics.txt).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Saves the rows: their text to txtPath and their JSON to jsonPath.
     */
    public static void saveTxt(List<Lyrics> list, String txtPath, String jsonPath) {
        // The two writes are independent and their results are ignored, so one file may be saved
        // while the other fails.
        writeText(txtPath, getShareTxt(list));
        writeText(jsonPath, new Gson().toJson(list));
    }

    /**
     * Reads a transcript saved as "text\n\nrec=====译文=====tran\n\ntranslation" back as
     * [text, "rec=====译文=====tran", translation] (translation may be ""). A file without that
     * middle line gives [text]; a missing or empty file gives an empty list.
     */
    public static List<String> readTxtFile(String path) {
        List<String> list = new ArrayList<>();
        String content = readTxtContent(path);
        // Content made only of whitespace counts as empty.
        if (content.trim().length() == 0) {
            return list;
        }
        // A limit of -1 keeps empty trailing strings, so blank lines still take up positions in
        // the array.
        String[] lines = content.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // The first matching line wins. Trimming also lets the marker match when it carries
            // spaces or a CR. For example, "hi\n\n3=====译文=====4\n\nyo" splits into [hi, "",
            // marker, "", yo]; at i=2 this gives "hi", the marker and "yo".
            if (lines[i].trim().matches(TRAN_LINE)) {
                list.add(join(lines, 0, i));
                list.add(lines[i].trim());
                list.add(join(lines, i + 1, lines.length));
                return list;
            }
        }
        // Without a marker, the untrimmed content is returned as a single element.
        list.add(content);
        return list;
    }

    /**
     * Joins lines [from, to) with "\n" and trims the result, which removes the blank separator
     * lines. An empty range gives "".
     */
    private static String join(String[] lines, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                sb.append("\n");
            }
            sb.append(lines[i]);
        }
        return sb.toString().trim();
    }

    /**
     * Writes seconds [startTime, endTime) of a PCM WAV to dstPath as a WAV of the same format. The
     * end is limited by the file's duration (ms) and its data.
     */
    public static boolean cutAudioFile(String srcPath, String dstPath, int startTime, int endTime, long duration) {
        RandomAccessFile src = null;
        OutputStream out = null;
        try {
            src = new RandomAccessFile(srcPath, "r");
            byte[] fmt = null;
            long dataStart = -1;
            long dataLen = 0;
            // Starts at 12, skipping "RIFF", the size field and the form type. The form type
            // itself is not checked.
            long pos = 12;
            while (pos + 8 <= src.length()) {
                src.seek(pos);
                byte[] head = new byte[8];
                src.readFully(head);
                String id = new String(head, 0, 4, "US-ASCII");
                // The mask reads the chunk size as unsigned 32-bit.
                long size = readInt(head, 4) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    // After fmt is read, the loop continues and pos moves past the chunk using
                    // size.
                    fmt = new byte[(int) size];
                    src.readFully(fmt);
                } else if (id.equals("data")) {
                    dataStart = pos + 8;
                    // The data length is capped at the bytes actually present, so a header that
                    // claims more is cut to the real file.
                    dataLen = Math.min(size, src.length() - dataStart);
                    break;
                }
                // RIFF pads odd-sized chunks with one byte, so the next chunk starts at an even
                // offset.
                pos += 8 + size + (size & 1);
            }
            // fmt must come before data, because the walk stops at the data chunk.
            if (fmt == null || dataStart < 0) {
                Logger.error(TAG, "cutAudioFile: 不是wav文件" + srcPath);
                return false;
            }
            // byteRate sits at fmt offset 8 and blockAlign at offset 12. For 16 kHz mono 16-bit
            // audio these are 32000 and 2.
            int byteRate = readInt(fmt, 8);
            int blockAlign = (fmt[12] & 0xff) | (fmt[13] & 0xff) << 8;
            long endMs = endTime * 1000L;
            // A duration of 0 or less is ignored. Otherwise it caps the end, in milliseconds.
            if (duration > 0 && duration < endMs) {
                endMs = duration;
            }
            // Rounds down to whole frames. For example, start 300 s at 32000 B/s gives 9,600,000.
            long from = (long) startTime * byteRate / blockAlign * blockAlign;
            // For example, endMs 450000 gives 450000*32000/1000 = 14,400,000, then capped at
            // dataLen.
            long to = Math.min(endMs * byteRate / 1000 / blockAlign * blockAlign, dataLen);
            // Fails when the start lies at or beyond the usable end, such as a start past the
            // audio's length.
            if (from >= to) {
                Logger.error(TAG, "cutAudioFile: 切割范围无效" + startTime + "-" + endTime);
                return false;
            }
            File dst = new File(dstPath);
            if (dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            out = new FileOutputStream(dst);
            int len = (int) (to - from);
            // The header is written before any data, with the length worked out above.
            out.write(wavHeader(fmt, len));
            src.seek(dataStart + from);
            byte[] buffer = new byte[64 * 1024];
            int left = len;
            while (left > 0) {
                // Copies in 64 KB pieces and stops early if the source returns end of file.
                int n = src.read(buffer, 0, Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "cutAudioFile: 切割失败" + e.getMessage());
            return false;
        } finally {
            // out is a Closeable and goes through close(). The RandomAccessFile is closed on its
            // own, also silently.
            close(out);
            if (src != null) {
                try {
                    src.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 44-byte header: RIFF, the first 16 bytes of the source fmt chunk, data.
     */
    private static byte[] wavHeader(byte[] fmt, int dataLen) {
        // The RIFF size 36+dataLen is the file length minus 8. Only the first 16 fmt bytes are
        // copied, so fmt must hold at least 16 bytes and any extra bytes are dropped.
        byte[] h = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
        writeInt(h, 4, 36 + dataLen);
        System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
        writeInt(h, 16, 16);
        System.arraycopy(fmt, 0, h, 20, 16);
        System.arraycopy("data".getBytes(), 0, h, 36, 4);
        writeInt(h, 40, dataLen);
        return h;
    }

    private static int readInt(byte[] b, int off) {
        // Little-endian: bytes 00 7D 00 00 give 32000.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] b, int off, int v) {
        // The inverse of readInt, writing the low byte first.
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /**
     * 毫秒转 HH:mm:ss
     */
    public static String toTime(long ms) {
        // Delegates to Tool.toTime.
        return Tool.toTime(ms);
    }

    private static void close(java.io.Closeable closeable) {
        // Errors while closing are swallowed, so cleanup never hides the method's result.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
