/*
 * A list adapter that draws one row per SyncBean and switches each row between the not-synced,
 * syncing, paused, waiting and synced layouts, plus an edit mode that swaps the action icons for
 * checkboxes. Checked state lives in a static map keyed by list position; setSync and setUiSync
 * replace it, and the static getters expose it to other code. getView binds through a cached
 * ViewHolder. When a search string is stored, the matched part of the name is coloured and the
 * content text goes through ellipsizeByKeyword, which trims the text so the keyword stays visible.
 * updateView and setData redraw the progress of one visible row without a full rebind, and button
 * taps go to the SyncOnClick set through setSyncOnClick.
 */
package com.caltadex.philips.vtr5103.adapter;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.DisPlusBean;
import com.caltadex.philips.vtr5103.bean.SyncBean;
import com.caltadex.philips.vtr5103.impl.UpdateTopListener;
import com.caltadex.philips.vtr5103.ui.MainActivity;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.view.CircleProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SyncFileAdapter extends BaseAdapter {
    private Context context;
    private List<SyncBean> syncBeans;
    /**
     * Static, so it is shared by every instance and replaced whenever any adapter is built or
     * reloaded. Keys are row positions and values are checked flags; a missing key is drawn as
     * unchecked.
     */
    private static Map<Integer, Boolean> isSelected;
    private UpdateTopListener updateTopListener;
    private boolean isEdit;
    private boolean isAll;
    private SyncOnClick syncOnClick;
    private String TAG = "SyncFileAdapter";
    private String inputStr = "";
    /**
     * The listener is used by setEdit and setAll, so it must not be null.
     */
    public SyncFileAdapter(Context context, UpdateTopListener updateTopListener) {
        this.isAll = false;
        this.isEdit = false;
        this.context = context;
        syncBeans = new ArrayList<SyncBean>();
        isSelected = new HashMap<>();
        this.updateTopListener = updateTopListener;
    }

    public void setSyncOnClick(SyncOnClick syncOnClick) {
        this.syncOnClick = syncOnClick;
    }

    /**
     * Full reload: clears the search string and the selection. A non-empty list gets every
     * position explicitly set to false and the select-all flag cleared. An empty list also leaves
     * edit mode, and both changes are reported to the listener.
     */
    public void setSync(List<SyncBean> syncBeans) {
        this.syncBeans = syncBeans;
        isSelected = new HashMap<Integer, Boolean>();
        inputStr = "";
        if (syncBeans.size() > 0) {
            isAllNoSelect();
            setAll(false);
        } else {
            setAll(false);
            setEdit(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Used for search results: stores the string to highlight and empties the selection map, so
     * every row shows unchecked. Edit mode and the select-all flag stay as they were.
     */
    public void setUiSync(List<SyncBean> syncBeans, String str) {
        this.syncBeans = syncBeans;
        inputStr = str;
        isSelected = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * The listener is told first, then the rows are rebound so checkboxes appear or disappear.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        updateTopListener.updateTop(isEdit);
        notifyDataSetChanged();
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * Only records the flag and reports it; the map and rows are changed by selectAll, not here.
     */
    public void setAll(boolean all) {
        isAll = all;
        updateTopListener.selectAll(isAll);
    }

    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(Map<Integer, Boolean> isSelected) {
        SyncFileAdapter.isSelected = isSelected;
    }

    private void isAllSelect() {
        for (int i = 0; i < syncBeans.size(); i++) {
            getIsSelected().put(i, true);
        }
    }

    private void isAllNoSelect() {
        for (int i = 0; i < syncBeans.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    /**
     * Writes true or false for every position from 0 to size-1, then redraws.
     */
    public void selectAll(boolean select) {
        if (select) {
            isAllSelect();
        } else {
            isAllNoSelect();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts true entries only, including a summary (isNone) row if it was checked; for example
     * {0:true, 1:false, 2:true} gives 2.
     */
    public static int getSelectSize() {
        List<Integer> selects = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected().entrySet()) {
            int key = entry.getKey();
            boolean select = entry.getValue();
            if (select) {
                selects.add(key);
            }
        }
        return selects.size();
    }

    /**
     * Map keys are read as positions in the current list; checked summary rows are left out,
     * unlike in getSelectSize.
     */
    public List<SyncBean> getSelectList() {
        List<SyncBean> selectFiles = new ArrayList<SyncBean>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected().entrySet()) {
            int key = entry.getKey();
            boolean select = entry.getValue();
            if (select) {
                SyncBean file = getItem(key);
                if (!file.isNone()) {
                    selectFiles.add(file);
                }
            }
        }
        return selectFiles;
    }

    @Override
    public int getCount() {
        return syncBeans.size();
    }

    @Override
    public SyncBean getItem(int position) {
        return syncBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Put in front of text that has been cut at the start, so the reader sees that earlier text is
     * hidden.
     */
    private final String ELLIPSIS_NORMAL = "\u2026";
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every visibility and text set below must cover each state or old
        // values would remain.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.sync_item, null);
            holder = new ViewHolder();
            holder.size_view = convertView.findViewById(R.id.size_view);
            holder.fileLayout = convertView.findViewById(R.id.fileLayout);
            holder.cb_select = convertView.findViewById(R.id.selected);
            holder.file_name = convertView.findViewById(R.id.file_name);
            holder.file_content = convertView
                    .findViewById(R.id.file_content);
            holder.file_city = convertView.findViewById(R.id.file_city);
            holder.file_date = convertView.findViewById(R.id.file_date);
            holder.file_delete = convertView.findViewById(R.id.file_delete);
            holder.file_share = convertView.findViewById(R.id.file_share);
            holder.file_sync = convertView.findViewById(R.id.sync_img);
            holder.syncProBar = convertView.findViewById(R.id.sync_pro_bar);
            holder.syncPauseImg = convertView.findViewById(R.id.sync_pause_img);
            holder.tvWait = convertView.findViewById(R.id.tv_wait);
            holder.timeLayout = convertView.findViewById(R.id.linear_time);
            holder.syncLayout = convertView.findViewById(R.id.sync_layout);
            holder.editLayout = convertView.findViewById(R.id.edit_layout);
            holder.syncProLayout = convertView.findViewById(R.id.sync_pro_layout);
            holder.syncWaitLayout = convertView.findViewById(R.id.sync_wait_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SyncBean syncBean = syncBeans.get(position);
        // In both modes the delete icon stays hidden; edit mode shows the checkbox in place of the
        // share and sync icons.
        if (isEdit) {
            holder.cb_select.setVisibility(View.VISIBLE);
            holder.file_delete.setVisibility(View.GONE);
            holder.file_share.setVisibility(View.GONE);
            holder.file_sync.setVisibility(View.GONE);
        } else {
            holder.cb_select.setVisibility(View.GONE);
            holder.file_delete.setVisibility(View.GONE);
            holder.file_share.setVisibility(View.VISIBLE);
            holder.file_sync.setVisibility(View.VISIBLE);
        }

        // Set explicitly because a recycled checkbox would otherwise keep the previous row's
        // state.
        if (isSelected.get(position) != null) {
            holder.cb_select.setChecked(isSelected.get(position));
        } else {
            holder.cb_select.setChecked(false);
        }

        // A summary row has no file name, so the name view is not set for it.
        if (!syncBean.isNone()) {
            SpannableString spannableString = new SpannableString(syncBean.getFileName());
            // Only the first match is coloured. The isEmpty check is needed because every string
            // contains "". Example: name "meeting_01" with input "ting" colours characters 3 to 7.
            if (syncBean.getFileName().contains(inputStr)&& !TextUtils.isEmpty(inputStr)) {
                int index = syncBean.getFileName().indexOf(inputStr);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_color)), index, index + inputStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.file_name.setText(spannableString);
            } else {
                holder.file_name.setText(syncBean.getFileName());
            }
        }

        // Not-synced rows first reset to the plain layout, then the state checks below override
        // parts of it.
        if (!syncBean.isSync()) {
            holder.syncLayout.setVisibility(View.VISIBLE);
            holder.editLayout.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.INVISIBLE);
            holder.syncWaitLayout.setVisibility(View.GONE);
            holder.size_view.setVisibility(View.GONE);
            holder.fileLayout.setVisibility(View.VISIBLE);
            // The summary row shows a count instead of file details; size-1 leaves out the summary
            // row itself, so 5 beans give "4" followed by the file_num text.
            if (syncBean.isNone()) {
                holder.fileLayout.setVisibility(View.GONE);
                holder.size_view.setVisibility(View.VISIBLE);
                holder.size_view.setText((syncBeans.size()-1) + context.getString(R.string.file_num));
            }
            // While syncing, the pause image is shown with the play drawable and the ring bar
            // stays hidden.
            if (syncBean.isSyncing()) {
                holder.syncLayout.setVisibility(View.GONE);
                holder.syncProLayout.setVisibility(View.VISIBLE);
                holder.syncProBar.setVisibility(View.GONE);
                holder.syncPauseImg.setVisibility(View.VISIBLE);
                holder.syncPauseImg.setImageDrawable(context.getResources().getDrawable(R.drawable.select_sync_play));
            } else if (syncBean.isDisPause()) {
                DisPlusBean disPlusBean = syncBean.getDisBean();
                File pcmFile = new File(PlusConstant.mSyncAudioPath + "/" + disPlusBean.getDisName() + ".pcm");
                String opusPath = PlusConstant.mOpusAudioPath + disPlusBean.getDisName() + ".opus";
                File opusFile = new File(opusPath);
                File newFile = pcmFile;
                if (MainActivity.isHighVersion) {
                    newFile = opusFile;
                }
                // Without the audio file there is nothing to resume, so the row shows as not synced.
                if (newFile.exists()) {
                    holder.syncLayout.setVisibility(View.GONE);
                    holder.syncProLayout.setVisibility(View.VISIBLE);
                    holder.syncProBar.setProgress(disPlusBean.getSyncPro(), true);
                    holder.syncProBar.setVisibility(View.GONE);
                    holder.syncPauseImg.setVisibility(View.VISIBLE);
                    holder.syncPauseImg.setImageDrawable(context.getResources().getDrawable(R.drawable.select_sync_pause));
                    // Formatted with the default locale to two decimals, so a progress of 37.5
                    // reads "37.50%".
                    String progress = new Formatter().format("%.2f", disPlusBean.getSyncPro()).toString();
                    progress = progress + "%";
                    holder.file_content.setText(context.getString(R.string.sync_file_pause) + progress);
                    holder.file_content.setTextColor(context.getResources().getColor(R.color.main_bg_color1));
                } else {
                    holder.syncProLayout.setVisibility(View.GONE);
                    holder.file_content.setText(context.getString(R.string.no_sync_file));
                    holder.file_content.setTextColor(context.getResources().getColor(R.color.edit_bg));
                }
            } else if (syncBean.isWaiting()) {
                holder.syncLayout.setVisibility(View.GONE);
                holder.syncProLayout.setVisibility(View.GONE);
                holder.syncWaitLayout.setVisibility(View.VISIBLE);
            } else {
                // Plain not-synced rows hide the progress layout left over from a recycled view.
                holder.syncProLayout.setVisibility(View.GONE);
            }

        } else {
            // Synced rows show date, city and the edit layout; isDecode adds the visible progress
            // ring.
            holder.fileLayout.setVisibility(View.VISIBLE);
            holder.size_view.setVisibility(View.GONE);
            holder.syncLayout.setVisibility(View.GONE);
            holder.syncProLayout.setVisibility(View.GONE);
            holder.syncWaitLayout.setVisibility(View.GONE);
            holder.editLayout.setVisibility(View.VISIBLE);
            holder.timeLayout.setVisibility(View.VISIBLE);
            holder.file_date.setText(syncBean.getFileLongTime());
            holder.file_city.setText(syncBean.getCity());
            if (syncBean.isDecode()) {
                holder.syncProLayout.setVisibility(View.VISIBLE);
                holder.syncProBar.setVisibility(View.VISIBLE);
            }
        }

        // Content text: transferred rows with text show it, passing it through keyword trimming
        // when it contains the search string. Synced rows without that get no_tran_file. Other
        // not-synced rows get no_sync_file. Syncing and paused rows keep the text set above or by
        // setData.
        if (syncBean.isTransfer() && !TextUtils.isEmpty(syncBean.getContent())) {
            holder.file_content.setTextColor(context.getResources().getColor(R.color.main_text));
            if (!TextUtils.isEmpty(inputStr) && syncBean.getContent().contains(inputStr)) {

                // Matching is case-sensitive here, so index and lastindex inside the method
                // coincide.
                ellipsizeByKeyword(holder.file_content,syncBean.getContent(),inputStr,false);
            } else {
                holder.file_content.setText(syncBean.getContent());
            }
        } else if (syncBean.isSync()) {
            holder.file_content.setText(context.getString(R.string.no_tran_file));
            holder.file_content.setTextColor(context.getResources().getColor(R.color.edit_bg));
        } else if (!syncBean.isSyncing() && !syncBean.isDisPause()) {
            holder.file_content.setText(context.getString(R.string.no_sync_file));
            holder.file_content.setTextColor(context.getResources().getColor(R.color.edit_bg));
        }

        // Listeners are created on every bind so each captures the row's current position rather
        // than the one from when the view was inflated.
        holder.file_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncOnClick.syncFile(position);
            }
        });

        holder.syncProLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the summary row's progress layout are ignored.
                if(!syncBean.isNone()){
                    syncOnClick.syncFile(position);

                }
            }
        });


        holder.file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncOnClick.deleteFile(position);
            }
        });

        holder.file_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncOnClick.shareFile(position);
            }
        });

        return convertView;
    }


    /**
     * Chooses what part of content to show so the keyword stays within the view's maxLines. With
     * ignoreCase, matching runs on English-lowercased copies (textLC, keywordLC), while index
     * comes from the original text and is used for spans.
     */
    private void ellipsizeByKeyword(TextView view, String content, String keyword, boolean ignoreCase) {
        TextPaint textPaint = view.getPaint();

        String textLC = ignoreCase ? content.toLowerCase(Locale.ENGLISH) : content;
        String keywordLC = ignoreCase ? keyword.toLowerCase(Locale.ENGLISH) : keyword;

        SpannableString spannableString = new SpannableString(content);
        int index = content.indexOf(keyword);
        int lastindex = textLC.indexOf(keywordLC);
        if (lastindex < 0) { //不存在就直接显示原文
            view.setText(content);
            return;
        }




        // 获取最大行数
        int maxLines = TextViewCompat.getMaxLines(view);
        if (maxLines <= 0) {
            view.setText(content);
            return;
        }
        // 获取可用宽度
        int screenWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // A freshly inflated row has no width yet: the whole text is shown with the hit coloured,
        // and the part around the keyword is worked out again once the row is laid out, unless the
        // row shows something else by then.
        if (screenWidth <= 0) {
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_color)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            view.setText(spannableString);
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The row may have been recycled or the search changed before this runs, so it
                    // reruns only if the view still shows this content, the keyword is still the
                    // search string, and a width now exists.
                    if (view.getWidth() > 0 && content.equals(view.getText().toString()) && keyword.equals(inputStr)) {
                        ellipsizeByKeyword(view, content, keyword, ignoreCase);
                    }
                }
            });
            return;
        }
        // Single-line case: first truncate at the end; if the keyword survives, the whole text is
        // shown highlighted and the TextView cuts the tail.
        if (maxLines < 2 ) { // 单行文本


            String newStr = TextUtils.ellipsize(textLC, textPaint, screenWidth, TextUtils.TruncateAt.END).toString();
            int newIndex = newStr.length();
            if (newStr.contains(keywordLC)) {
                 view.setEllipsize(TextUtils.TruncateAt.END);
                 Logger.error(TAG, "ellipsizeByKeyword: 在结束" );
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_color)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                view.setText(spannableString);

            } else { //关键字放在中间显示

                view.setEllipsize(TextUtils.TruncateAt.END);
                // Otherwise the keyword is centred: otherIndex is half of the characters that fit,
                // minus the keyword. Example: 20 fit, keyword of 4, keyword at 50 gives otherIndex
                // 8 and a start at 42, so "…" + text from 42 puts the keyword at index 9.
                int otherIndex = (newIndex - keyword.length()) / 2;
                int roundIndex = lastindex - otherIndex;
                String newEnd =  content.substring(roundIndex < 0 ? 0 :roundIndex);
                newStr = ELLIPSIS_NORMAL + newEnd;
                // The centred text is kept only if the keyword still fits on the line; the
                // highlight index is then found again in the new string, which is shifted by the
                // ellipsis.
                String newStrs = TextUtils.ellipsize(newStr, textPaint, screenWidth, TextUtils.TruncateAt.END).toString();
                if (newStrs.contains(keywordLC)) {
                    Logger.error(TAG, "ellipsizeByKeyword: 中间位置" +newStrs);
                    spannableString = new SpannableString(newStr);
                    index = newStr.indexOf(keyword);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_color)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    view.setText(spannableString);
                } else {
                    // Fallback: truncate at the start so the tail of the text, where the keyword
                    // may lie, is kept.
                    String newStrHead = TextUtils.ellipsize(textLC, textPaint, screenWidth, TextUtils.TruncateAt.START).toString();
                    newIndex = Math.max(newStrHead.length(), newIndex);
                    if (newStrHead.contains(keywordLC)) { //开头省略

                        spannableString = new SpannableString(newStrHead);
                        index = newStrHead.indexOf(keywordLC);
                        view.setEllipsize(TextUtils.TruncateAt.START);
                        Logger.error(TAG, "ellipsizeByKeyword: 在结束" );
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_color)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        view.setText(spannableString);
                    } else { //关键字太长
                        // The keyword alone fills the line, so only "…" + keyword is set; the
                        // highlight starts at 1 to step over the ellipsis.
                        if (newIndex <= keyword.length()) {
                            Logger.error(TAG, "ellipsizeByKeyword: 关键字太长");
                            view.setEllipsize(TextUtils.TruncateAt.END);
                            String last = keyword;
                            newStr = ELLIPSIS_NORMAL + last;
                            spannableString = new SpannableString(newStr);
                            index = last.indexOf(keyword);
                            index = index + 1;
                            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_color)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            view.setText(spannableString);
                        }
                    }
                }
            }

            return;
        }
        // Multi-line case: line break offsets are measured on the matched text at the real
        // available width.
        List<Point> lineStartAndEndList = getLineStartAndEnd(view.getPaint(), textLC, screenWidth);

        // 获取keyword所在行数
        int keywordLine = getKeywordLine(lastindex, lineStartAndEndList);
        // The offset one past the keyword's end finds its last line; getKeywordLine returns 0 for
        // offsets beyond the text, which makes the span negative and takes the first branch.
        int keywordLineEnd = getKeywordLine(lastindex + keywordLC.length() + 1, lineStartAndEndList);
        int keywordLineSpan = keywordLineEnd - keywordLine;
        if (keywordLineSpan < maxLines) {
            // 起始显示的行
            int targetLine = keywordLine + (maxLines / 2);
            targetLine = Math.min(targetLine, lineStartAndEndList.size() - 1);
            targetLine = targetLine - (maxLines - 1) + (maxLines % 2);
            targetLine = Math.max(targetLine, 0);// 不小于0
            view.setEllipsize(TextUtils.TruncateAt.END);
            if (targetLine == 0) {
                view.setText(content);
            } else {
                view.setText(ELLIPSIS_NORMAL + content.substring(lineStartAndEndList.get(targetLine).x));
            }
        } else {
            // The keyword alone needs maxLines or more, so the text starts at the keyword and the
            // end is cut.
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setText(ELLIPSIS_NORMAL + content.substring(lastindex));
        }
    }

    /**
     * Returns the first line whose end offset is past keywordStart. Example: lines (0,12) and
     * (12,25) with offset 12 give 1. An offset past every line gives 0.
     */
    private static int getKeywordLine(int keywordStart, List<Point> lineStartAndEndList) {
        for (int i = 0; i < lineStartAndEndList.size(); i++) {
            Point point = lineStartAndEndList.get(i);
            if (keywordStart < point.y) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 获取每行的起始位置和结束位置
     *
     * @param textPaint   画笔
     * @param text        文字
     * @param screenWidth 可用宽度
     * @return 每行的起始(x)和结束(y)位置
     */
    private static List<Point> getLineStartAndEnd(TextPaint textPaint, CharSequence text, int screenWidth) {
        // Point serves as an offset pair: x is the line's first character and y the offset just
        // past its last. Spacing multiplier 1, extra 0 and includepad true describe the layout
        // that is measured.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, screenWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        int linecount = staticLayout.getLineCount();
        List<Point> lines = new ArrayList<>();
        for (int i = 0; i < linecount; i++) {
            lines.add(new Point(staticLayout.getLineStart(i), staticLayout.getLineEnd(i)));
        }
        return lines;
    }


    /**
     * Positions passed to these callbacks index the adapter's current list.
     */
    public interface SyncOnClick {
        void syncFile(int position);

        void deleteFile(int position);

        void shareFile(int position);
    }

    /**
     * Stored as each row view's tag when getView inflates it; updateView reads it back.
     */
    public final class ViewHolder {
        
        public TextView size_view;
        public RelativeLayout fileLayout;
        public CheckBox cb_select;
        public TextView file_name;
        public TextView file_content;
        public TextView file_city;
        public TextView file_date;
        public ImageView file_delete;
        public ImageView file_share;
        public ImageView file_sync;
        public CircleProgressBar syncProBar;
        public ImageView syncPauseImg;
        public TextView tvWait;
        public LinearLayout timeLayout;
        public LinearLayout editLayout;
        public LinearLayout syncLayout;
        public LinearLayout syncProLayout;
        public LinearLayout syncWaitLayout;
    }

    /**
     * Redraws one on-screen row as syncing with the given progress. The view must come from
     * getView, since its tag must hold a ViewHolder; the views are looked up again into that
     * holder before drawing.
     */
    public void updateView(View view, int position, float progress) {
        if (view == null) {
            return;
        }

        ViewHolder holder = null;
        holder = (ViewHolder) view.getTag();
        holder.cb_select = view.findViewById(R.id.selected);
        holder.file_name = view.findViewById(R.id.file_name);
        holder.file_content = view.findViewById(R.id.file_content);
        holder.file_city = view.findViewById(R.id.file_city);
        holder.file_date = view.findViewById(R.id.file_date);
        holder.file_delete = view.findViewById(R.id.file_delete);
        holder.file_share = view.findViewById(R.id.file_share);
        holder.file_sync = view.findViewById(R.id.sync_img);
        holder.syncProBar = view.findViewById(R.id.sync_pro_bar);
        holder.syncPauseImg = view.findViewById(R.id.sync_pause_img);
        holder.timeLayout = view.findViewById(R.id.linear_time);
        holder.syncLayout = view.findViewById(R.id.sync_layout);
        holder.editLayout = view.findViewById(R.id.edit_layout);
        holder.syncProLayout = view.findViewById(R.id.sync_pro_layout);
        holder.syncWaitLayout = view.findViewById(R.id.sync_wait_layout);

        setData(holder, position, progress);
    }

    /**
     * Forces the syncing look whatever the bean's state: progress layout and pause image with the
     * play drawable. The ring is updated but stays hidden.
     */
    private void setData(ViewHolder holder, int position, float progress) {
        holder.syncLayout.setVisibility(View.GONE);
        holder.editLayout.setVisibility(View.GONE);
        holder.timeLayout.setVisibility(View.INVISIBLE);
        holder.syncProLayout.setVisibility(View.VISIBLE);
        holder.syncWaitLayout.setVisibility(View.GONE);
        holder.syncProBar.setVisibility(View.GONE);
        holder.syncPauseImg.setVisibility(View.VISIBLE);
        holder.syncProBar.setProgress(progress, true);
        holder.syncPauseImg.setImageDrawable(context.getResources().getDrawable(R.drawable.select_sync_play));
        // Same two-decimal, default-locale format as paused rows, so 12.5 reads "12.50%" after the
        // sync_file_play text.
        String progressTxt = new Formatter().format("%.2f", progress).toString();
        progressTxt = progressTxt + "%";
        holder.file_content.setText(context.getString(R.string.sync_file_play) + progressTxt);
        holder.file_content.setTextColor(context.getResources().getColor(R.color.main_bg_color1));
    }


}
