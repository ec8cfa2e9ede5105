/*
 * Drives the Files page of the running app against real WAV files on disk and checks what the user
 * sees and what lands on disk. setUp writes two silent recordings with fixed modification times, a
 * location file and a transcript for only one of them, then open() launches the app, switches to
 * the Files tab and lays out the list. Row checks read views through row(), which only works after
 * waitForRows or another measure and layout pass has created the children. Each test goes on from
 * that state: listing, opening, renaming, sharing and deleting, partial deletes after a rescan,
 * and search by name, transcript and pinyin.
 */
package com.caltadex.philips.vtr5103.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.ui.PlayRecordActivity;
import com.caltadex.philips.vtr5103.ui.PlayerTest;
import com.caltadex.philips.vtr5103.ui.ScanBleBtActivity;
import com.caltadex.philips.vtr5103.utils.FileUtils;
import com.caltadex.philips.vtr5103.utils.PlusConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppLauncher;
import standin.RecorderStandIn;

/**
 * The Files page (FileFragment, page 3 of MainActivity) on WAV recordings in the local-recording
 * folder: list, open, rename, share, edit mode and batch delete, then the search rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {

    /**
     * OLD has a transcript and a location line, while NEW is named like a timestamp so that
     * "0101_" matches only it; most assertions name rows through these two.
     */
    static final String OLD = "会议记录", NEW = "20240101_101010";

    /**
     * Set by open(); every helper below reads these, so open() must run before any of them.
     */
    FragmentActivity main;
    FileFragment page;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // Runs before any file is written, so the fixtures below are the only recordings the page
        // can find.
        PlayerTest.freshState();
        // NEW's modification time is 100000 ms later than OLD's, so a newest-first list puts NEW
        // in row 0 and OLD in row 1.
        wav(OLD, 3, 1700000000000L);
        wav(NEW, 5, 1700000100000L);
        // One "name.wav=city" line per recording; rename and delete must rewrite these lines, and
        // the tests compare the whole file text.
        FileUtils.writeText(PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt", OLD + ".wav=北京\n" + NEW + ".wav=上海\n");
        // Only OLD gets a transcript, which is why NEW's row shows the "not transcribed" word; the
        // divider line has the same shape as the one the live page saves with language indexes.
        FileUtils.writeText(PlusConstant.mResultPath + OLD + ".txt", "今天下午讨论预算\n\n0=====译文=====1\n\n");
        // JSON rows with start and end times, which come back as the SyncBean's lyrics list when
        // the player opens.
        FileUtils.writeText(PlusConstant.mJsonPath + OLD + ".txt", "[{\"txt\":\"今天下午讨论预算\",\"start\":0.5,\"end\":2.5,\"speaker\":\"\"}]");
    }

    @After
    public void tearDown() {
        AppLauncher.shutdown();
    }

    /** A 16 kHz mono 16-bit WAV of silence in the local-recording folder. */
    static void wav(String name, int seconds, long modified) throws IOException {
        File f = new File(PlusConstant.mLocalAudioPath, name + ".wav");
        // 16000 samples per second times 2 bytes per sample gives 32000 data bytes per second, so
        // 3 s is 96000 bytes and the file is 96044 bytes with the 44-byte header.
        int data = seconds * 32000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8 (36 + data); the fmt chunk holds PCM format 1, 1
        // channel, 16000 Hz, 32000 bytes per second, 2-byte blocks and 16 bits, all little-endian.
        // The rest of the buffer is left zero, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        FileOutputStream out = new FileOutputStream(f);
        out.write(b.array());
        out.close();
        // Set after the write closes, because writing would reset the time the list sorts by.
        f.setLastModified(modified);
    }

    /** Starts the app, passes the scan screen by and shows the Files page. */
    void open() throws Exception {
        main = (FragmentActivity) AppLauncher.launch();
        // The launch first routes to the scan screen; that intent is consumed here, so later
        // getNextStartedActivity calls see only the intents the Files page starts.
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().equals(ScanBleBtActivity.class.getName()));
        BottomNavigationView nav = main.findViewById(R.id.bottomnavigationview);
        nav.setSelectedItemId(R.id.main_file);
        // Index 2 is the third page, the one the main_file tab selects.
        page = (FileFragment) AppLauncher.page(main, 2);
        list = page.getView().findViewById(R.id.file_list);
        // Both fixtures must be listed before any row is read.
        waitForRows(2);
    }

    /** Waits for the background scan to post its list and the page to show it. */
    void waitForRows(final int n) {
        RecorderStandIn.waitFor(n + " rows", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                // With n == 0 the page hides the list and shows the noFile text instead, so the
                // check looks at the visible view and also needs the adapter count to match.
                return (n == 0 ? page.getView().findViewById(R.id.noFile).getVisibility() == View.VISIBLE
                        : list.getVisibility() == View.VISIBLE) && list.getAdapter().getCount() == n;
            }
        });
        // ListView only creates child rows during layout; without this measure and layout,
        // getChildAt would return null and row() would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    View row(int i) {
        // getChildAt counts from the first visible row, so the adapter position is shifted; at 800
        // px high, the first visible position stays 0 for these few rows.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static List<String> texts(View v) {
        return AppLauncher.visibleTexts(v);
    }

    void click(int id) {
        page.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the latest dialog's input (when given) and taps its OK. */
    static void answer(String input) {
        // Takes the most recently shown dialog, so a call must follow the action that opened it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Passing null leaves the input as it is, which is how plain confirmation dialogs are
        // answered.
        if (input != null) {
            ((EditText) d.findViewById(R.id.et_input)).setText(input);
        }
        d.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsOpensRenamesSharesAndBatchDeletesRecordings() throws Exception {
        open();
        // Newest first, with duration, city and the transcript preview; the share button's word.
        assertEquals(Arrays.asList("分享", NEW, "未转写", "00:00:05", "上海"), texts(row(0)));
        // Row 1 starts with the share word too, so the name, duration and city sit at indexes 1, 3
        // and 4, and index 2 holds the transcript preview.
        List<String> older = texts(row(1));
        assertEquals(Arrays.asList(OLD, "00:00:03", "北京"), Arrays.asList(older.get(1), older.get(3), older.get(4)));
        assertTrue(older.get(2).startsWith("今天下午讨论预算"));
        View share = row(0).findViewById(R.id.file_share);
        // The share word beside the button is laid out as wide as the button; edit mode later
        // shrinks it to 0.
        assertEquals(share.getWidth(), ((ViewGroup) share.getParent()).getChildAt(1).getWidth());

        // A tap opens the player on that recording.
        list.performItemClick(row(1), 1, 1);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the row's whole bean, including the lyrics read from the JSON file.
        SyncBean bean = (SyncBean) player.getSerializableExtra("syncFileBean");
        assertEquals(new File(PlusConstant.mLocalAudioPath, OLD + ".wav").getPath(), bean.getFilePath());
        assertEquals("今天下午讨论预算", bean.getLyricsList().get(0).txt);

        // A long press renames: the WAV, its transcript, its rows and its location line follow.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        ShadowLooper.idleMainLooper();
        // The rename dialog is filled in with the current name, extension included.
        assertEquals(OLD + ".wav", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).getText().toString());
        answer("周会.wav");
        waitForRows(2);
        assertEquals("周会", texts(row(1)).get(1));
        assertFalse(new File(PlusConstant.mLocalAudioPath, OLD + ".wav").exists());
        assertTrue(new File(PlusConstant.mLocalAudioPath, "周会.wav").exists());
        assertTrue(new File(PlusConstant.mResultPath + "周会.txt").exists());
        assertTrue(new File(PlusConstant.mJsonPath + "周会.txt").exists());
        // Only OLD's line changes, and NEW's line stays after it in the same order.
        assertEquals("周会.wav=北京\n" + NEW + ".wav=上海\n", FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt"));
        // The adapter's bean for the renamed row still carries the lyrics, so the JSON file was
        // read under the new name.
        assertEquals("今天下午讨论预算", ((SyncBean) list.getAdapter().getItem(1)).getLyricsList().get(0).txt);

        // Share sends the WAV to the system chooser.
        row(0).findViewById(R.id.file_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Edit mode: check boxes, select all, delete from the phone after confirming.
        click(R.id.edit_file);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.selected).getVisibility());
        // Entering edit mode shows a bottom dialog with the delete actions; it is kept here
        // because later dialogs replace the latest one.
        Dialog bottom = ShadowDialog.getLatestDialog();
        // With no recorder connected in this test, the delete-from-device action is hidden.
        assertEquals(View.GONE, bottom.findViewById(R.id.tv_delete_device).getVisibility());
        click(R.id.tv_all);
        assertEquals("全不选", ((TextView) page.getView().findViewById(R.id.tv_all)).getText().toString());
        // Rows are laid out again so they are rebound with the new checked state before it is
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(((CheckBox) row(1).findViewById(R.id.selected)).isChecked());
        // The share button's word goes with the button.
        assertEquals(0, ((ViewGroup) row(1).findViewById(R.id.file_share).getParent()).getChildAt(1).getWidth());
        // The delete does not run yet: it first opens a confirmation dialog.
        bottom.findViewById(R.id.tv_delete_phone).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("删除手机中的文件", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        // OK on the confirmation runs the delete of both selected recordings.
        answer(null);
        waitForRows(0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The folder is empty, so every WAV is gone, not just the listed ones.
        assertEquals(0, new File(PlusConstant.mLocalAudioPath).list().length);
        assertFalse(new File(PlusConstant.mResultPath + "周会.txt").exists());
        assertFalse(new File(PlusConstant.mJsonPath + "周会.txt").exists());
        // An empty folder shows the empty text and leaves edit mode.
        assertEquals("没有录音文件", ((TextView) page.getView().findViewById(R.id.noFile)).getText().toString());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.edit_file).getVisibility());
    }

    @Test
    public void batchDeletingSomeRecordingsDropsEachOnesLocationLine() throws Exception {
        open();
        // The third recording is 100000 ms newer than NEW, so after a rescan the order is 周会, NEW,
        // OLD.
        wav("周会", 2, 1700000200000L);
        // The location file is written again with a line for each of the three recordings.
        FileUtils.writeText(PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt", OLD + ".wav=北京\n" + NEW + ".wav=上海\n周会.wav=广州\n");
        // Pausing and resuming the activity makes the page scan the folder again, which is how the
        // third file gets listed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitForRows(3);
        click(R.id.edit_file);
        Dialog bottom = ShadowDialog.getLatestDialog();
        // In edit mode an item click toggles its check box instead of opening the player; rows 0
        // and 1 are 周会 and NEW.
        list.performItemClick(row(0), 0, 0);
        list.performItemClick(row(1), 1, 1);
        bottom.findViewById(R.id.tv_delete_phone).performClick();
        ShadowLooper.idleMainLooper();
        answer(null);
        waitForRows(1);
        // Both deleted recordings lose their lines, and OLD's line is kept on its own.
        assertEquals(OLD + ".wav=北京\n", FileUtils.readTxtContent(PlusConstant.LOCAL_OTG_PATH + "/audioInfo.txt"));
    }

    /** Types a query into the search bar and returns the names listed, or [] when "nothing found". */
    List<String> search(String query) {
        ((EditText) page.getView().findViewById(R.id.searchEdit)).setText(query);
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        // A hidden list means no match; the page then shows the "not found" text, which is a
        // different text from the empty-folder one.
        if (list.getVisibility() != View.VISIBLE) {
            assertEquals("没有找到文件", ((TextView) page.getView().findViewById(R.id.noFile)).getText().toString());
            return names;
        }
        // Rows are laid out so highlighted() can read row views after a search.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Names come from the adapter's beans, so they lack the ".wav" the files have.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SyncBean) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** The text of a row's view and the part of it coloured by a span. */
    static String highlighted(View row, int id) {
        CharSequence text = ((TextView) row.findViewById(id)).getText();
        // A plain String here would mean no highlight was applied.
        assertTrue(text instanceof Spanned);
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        // Exactly one coloured span, so a single hit is highlighted, and only once.
        assertEquals(1, spans.length);
        // The span's start and end cut out the highlighted part, for example "议记" from inside OLD.
        return text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void searchMatchesNameTranscriptPinyinInitialsOrFullPinyinAndHighlightsTheHit() throws Exception {
        open();
        // The search button swaps the title bar for the search bar.
        click(R.id.searchFile);
        assertEquals(View.GONE, page.getView().findViewById(R.id.titleLayout).getVisibility());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.searchLayout).getVisibility());
        // While the query is empty the list is covered and its touches are taken.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.recordView).getVisibility());
        // Returning true means the page takes the touch, so the covered list cannot be tapped.
        assertTrue(page.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        assertEquals(Arrays.asList(OLD), search("议记"));
        assertEquals("议记", highlighted(row(0), R.id.file_name));
        assertEquals(View.GONE, page.getView().findViewById(R.id.recordView).getVisibility());
        assertFalse(page.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // Matches inside NEW's name, and OLD has no such text in its name or transcript.
        assertEquals(Arrays.asList(NEW), search("0101_"));
        // Matches OLD's transcript rather than its name, so the hit is highlighted in the content
        // view.
        assertEquals(Arrays.asList(OLD), search("预算"));
        assertEquals("预算", highlighted(row(0), R.id.file_content));
        // Pinyin initials in lower or upper case, and the full pinyin.
        assertEquals(Arrays.asList(OLD), search("hyjl"));
        assertEquals(Arrays.asList(OLD), search("HYJL"));
        // A leading part of the full pinyin also matches, not only the initials.
        assertEquals(Arrays.asList(OLD), search("huiyiji"));
        // A query matching nothing leaves the list hidden, so search() returns an empty list.
        assertEquals(new ArrayList<String>(), search("xyz"));

        // Cancelling clears the search and shows both recordings again.
        click(R.id.cancelSearch);
        waitForRows(2);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.titleLayout).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.searchLayout).getVisibility());
    }
}
