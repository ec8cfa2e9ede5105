package com.caltadex.philips.vtr5103.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Rules the file, player and sync jobs rest on: the saved transcript layout, the WAV range cut
 * for long files, the device-name-to-file-name rule and the pinyin search keys.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /** The app folders outlive a test, so the files made here are removed for the other tests. */
    @After
    public void removeFiles() {
        FileUtils.deleteFile(PlusConstant.mResultPath + "20240102_030405.txt");
        FileUtils.deleteFile(PlusConstant.mResultPath + "x.txt");
        FileUtils.deleteFile(PlusConstant.mLocalAudioPath + "/long.wav");
        FileUtils.deleteFile(PlusConstant.mSyncAudioPath + "/20240102_030405.wav");
        FileUtils.deleteFile(PlusConstant.tmpDir);
    }

    /** The player screens' saveAllTxt layout: text, blank line, "rec=====译文=====tran", blank line, translation. */
    private static String savedLayout(String rec, int recItem, int tranItem, String tran) {
        StringBuilder builder = new StringBuilder();
        builder.append(rec);
        builder.append("\n\n" + recItem + "=====译文=====" + tranItem + "\n\n");
        builder.append(tran);
        return builder.toString();
    }

    @Test
    public void savedTranscriptReadsBackAsTextLanguagesAndTranslation() {
        String path = PlusConstant.mResultPath + "20240102_030405.txt";
        String rec = "第一句话。\n第二句话。";
        assertTrue(FileUtils.writeText(path, savedLayout(rec, 4, 2, "First.\nSecond.")));
        List<String> list = FileUtils.readTxtFile(path);
        assertEquals(Arrays.asList(rec, "4=====译文=====2", "First.\nSecond."), list);
        String[] langs = list.get(1).split("=====");
        assertEquals(3, langs.length);
        assertEquals("4", langs[0]);
        assertEquals("2", langs[2]);

        // Saved with translation off: still three entries, the last empty, so the screen translates again.
        FileUtils.writeText(path, savedLayout(rec, 0, 1, ""));
        list = FileUtils.readTxtFile(path);
        assertEquals(3, list.size());
        assertEquals(rec, list.get(0));
        assertEquals("", list.get(2));

        // A text without the language line is one entry; a missing file none, and no null content.
        FileUtils.writeText(path, "只有识别内容");
        assertEquals(Arrays.asList("只有识别内容"), FileUtils.readTxtFile(path));
        FileUtils.deleteFile(path);
        FileUtils.deleteFile(null);
        assertTrue(FileUtils.readTxtFile(path).isEmpty());
        assertEquals("", FileUtils.readTxtContent(path));
    }

    /** 16 kHz mono 16-bit WAV whose sample i holds i / 10, so a sample's value tells its position. */
    private static File writeWav(File file, int seconds) throws IOException {
        int samples = seconds * 16000;
        byte[] data = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            data[2 * i] = (byte) (i / 10);
            data[2 * i + 1] = (byte) ((i / 10) >> 8);
        }
        byte[] h = new byte[44];
        ByteHelper.put(h, 0, "RIFF");
        ByteHelper.putInt(h, 4, 36 + data.length);
        ByteHelper.put(h, 8, "WAVEfmt ");
        ByteHelper.putInt(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        ByteHelper.putInt(h, 24, 16000);
        ByteHelper.putInt(h, 28, 32000);
        h[32] = 2;
        h[34] = 16;
        ByteHelper.put(h, 36, "data");
        ByteHelper.putInt(h, 40, data.length);
        FileOutputStream out = new FileOutputStream(file);
        out.write(h);
        out.write(data);
        out.close();
        return file;
    }

    private static int sampleAt(File wav, int index) throws IOException {
        RandomAccessFile f = new RandomAccessFile(wav, "r");
        f.seek(44 + 2L * index);
        int v = f.read() | f.read() << 8;
        f.close();
        return v;
    }

    @Test
    public void cutAudioFileWritesTheSecondRangeAsWav() throws IOException {
        File src = writeWav(new File(PlusConstant.mLocalAudioPath, "long.wav"), 3);
        // The player screens delete tmpDir on exit and cut into it again without creating it.
        FileUtils.deleteFile(PlusConstant.tmpDir);
        String first = PlusConstant.tmpDir + "/_0.wav";
        assertTrue(FileUtils.cutAudioFile(src.getPath(), first, 1, 2, 3000));
        File cut = new File(first);
        assertEquals(44 + 32000, cut.length());
        byte[] head = new byte[44];
        RandomAccessFile f = new RandomAccessFile(cut, "r");
        f.readFully(head);
        f.close();
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals(32000, ByteHelper.getInt(head, 40));
        assertEquals(16000, ByteHelper.getInt(head, 24));
        assertEquals(16000 / 10, sampleAt(cut, 0));
        assertEquals(31999 / 10, sampleAt(cut, 15999));

        // The last piece asks past the end: it stops at the duration.
        String last = PlusConstant.tmpDir + "/_1.wav";
        assertTrue(FileUtils.cutAudioFile(src.getPath(), last, 2, 5, 3000));
        assertEquals(44 + 32000, new File(last).length());
        assertEquals(32000 / 10, sampleAt(new File(last), 0));

        // Not a WAV, or a range past the end: nothing is cut.
        File txt = new File(PlusConstant.mResultPath, "x.txt");
        FileUtils.writeText(txt.getPath(), "not audio");
        assertFalse(FileUtils.cutAudioFile(txt.getPath(), PlusConstant.tmpDir + "/_2.wav", 0, 1, 1000));
        assertFalse(FileUtils.cutAudioFile(src.getPath(), PlusConstant.tmpDir + "/_3.wav", 4, 5, 3000));
    }

    @Test
    public void deviceNameGivesTheSameSafeLocalName() {
        String name = Tool.mcuNameToFileName("20240102030405");
        assertEquals("20240102_030405", name);
        assertEquals(name, Tool.mcuNameToFileName("20240102030405"));
        File wav = new File(PlusConstant.mSyncAudioPath, name + ".wav");
        assertTrue(FileUtils.writeText(wav.getPath(), ""));
        assertTrue(new File(PlusConstant.mSyncAudioPath, Tool.mcuNameToFileName("20240102030405") + ".wav").exists());
        assertFalse(Tool.mcuNameToFileName("20240102030406").equals(name));
    }

    /** The file lists' search test on a name. */
    private static boolean matches(String fileName, String search) {
        return fileName.contains(search)
                || PinyinUtils.getFirstSpell(fileName).contains(search)
                || PinyinUtils.getFirstSpell(fileName).toLowerCase().contains(search)
                || PinyinUtils.getFirstSpell(fileName).toUpperCase().contains(search)
                || PinyinUtils.getPingYin(fileName).contains(search);
    }

    @Test
    public void pinyinKeysFindChineseNames() {
        assertEquals("hyjl_01", PinyinUtils.getFirstSpell("会议记录_01"));
        assertEquals("huiyijilu_01", PinyinUtils.getPingYin("会议记录_01"));
        assertTrue(matches("会议记录_01", "hyjl"));
        assertTrue(matches("会议记录_01", "HY"));
        assertTrue(matches("会议记录_01", "jilu"));
        assertTrue(matches("20240102_030405", "0102"));
        assertFalse(matches("会议记录_01", "kt"));
        String[] keys = {PinyinUtils.getFirstSpell("Test录音"), PinyinUtils.getPingYin("Test录音")};
        assertArrayEquals(new String[]{"Testly", "Testluyin"}, keys);
    }

    private static class ByteHelper {
        static void put(byte[] b, int off, String s) {
            System.arraycopy(s.getBytes(), 0, b, off, s.length());
        }

        static void putInt(byte[] b, int off, int v) {
            for (int i = 0; i < 4; i++) {
                b[off + i] = (byte) (v >> (8 * i));
            }
        }

        static int getInt(byte[] b, int off) {
            return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
        }
    }
}
