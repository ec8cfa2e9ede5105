/*
 * Shows a list of Lyrics entries as rows, each with an optional start time, an optional speaker
 * prefix and the text itself. The host replaces the data with notify, highlights one row with
 * updatePosition and switches edit mode with edit; each of these stores its value and calls
 * notifyDataSetChanged, so getView rebuilds the visible rows from that state. Taps are passed to
 * EditCallBack with the row position. Outside edit mode a tap on the row or its text calls
 * itemClick. In edit mode the speaker prefix calls editSpeaker, and the text or the edit icon
 * calls editText.
 */
package com.caltadex.philips.vtr5103.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.bean.Lyrics;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.Tool;

import java.util.ArrayList;

public class AudioInfoAdapter extends BaseAdapter {
    private String TAG = AudioInfoAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read by getView on every bind, so notify must be used to replace it while the adapter is
     * attached.
     */
    ArrayList<Lyrics> arrayList;
    /**
     * Optional; the icon and row listeners check it for null, but the text spans call it directly.
     */
    private EditCallBack editCallBack;
    /**
     * Controls the edit icon's visibility, whether the speaker prefix is clickable, and which
     * callback a tap on the text reaches.
     */
    private boolean isEdit;
    /**
     * Row to draw in the highlight colour; -1 until updatePosition is called.
     */
    private int changePosition = -1;

    public AudioInfoAdapter(Context context, ArrayList<Lyrics> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setEditCallBack(EditCallBack editCallBack) {
        this.editCallBack = editCallBack;
    }

    public void notify(ArrayList<Lyrics> arrayList) {
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }

    public void updatePosition(int position) {
        this.changePosition = position;
        notifyDataSetChanged();
    }

    public void edit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Reuses a recycled row and its cached ViewHolder instead of inflating and looking up the
        // children again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.audioinfo_item, null);
            viewHolder.time_lin = convertView.findViewById(R.id.time_lin);
            viewHolder.content_layout = convertView.findViewById(R.id.content_layout);
            viewHolder.time_tv = convertView.findViewById(R.id.time_tv);
            viewHolder.edit_img = convertView.findViewById(R.id.editImg);
            viewHolder.content_tv = convertView.findViewById(R.id.content_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Listeners are set again on every bind because a recycled row must report the position it
        // now shows, not the one it was first built for.
        viewHolder.edit_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editCallBack != null) {
                    editCallBack.editText(position);
                }
            }
        });
        viewHolder.content_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editCallBack != null){
                    Logger.error(TAG, "onClick: ========" + position);
                    if(!isEdit){
                        editCallBack.itemClick(position);
                    }
                }
            }
        });
        Lyrics lyrics = arrayList.get(position);
        double start = lyrics.start;
        double end = lyrics.end;
        String content = lyrics.txt;
        String speaker = lyrics.speaker;
        Logger.info(TAG, "getView--> " + lyrics.toString());
        // A timestamp is shown only when both start and end are non-zero. The cast applies before
        // the multiply, so a start of 12.5 s gives 12000 ms.
        if (start != 0 && end != 0) {
            viewHolder.content_layout.setVisibility(View.VISIBLE);
            viewHolder.time_lin.setVisibility(View.VISIBLE);
            long startMs = (long) start * 1000;
            String startString = Tool.getTimeString(startMs);
            viewHolder.time_tv.setText(startString);
            // A timed entry with no text hides the whole row; an untimed entry keeps the row
            // visible with no time.
            if (TextUtils.isEmpty(content)) {
                Logger.error(TAG,"getView: 内容为空，不显示");
                viewHolder.time_lin.setVisibility(View.GONE);
                viewHolder.content_layout.setVisibility(View.GONE);
            }
        } else {
            viewHolder.content_layout.setVisibility(View.VISIBLE);
            viewHolder.time_lin.setVisibility(View.GONE);
        }

        String text;
        // The speaker gets a full-width colon, so speaker "A" and content "hi" give "A：hi" with a
        // prefix length of 2. With no speaker the prefix is "", the speaker spans cover nothing,
        // and the whole string belongs to the text span.
        if (!TextUtils.isEmpty(speaker)) {
            speaker = lyrics.speaker + "：";
            text = speaker + content;
        } else {
            speaker = "";
            text = content;
        }
        SpannableString textSpan = new SpannableString(text);
        if (isEdit) {
            // In edit mode empty content hides the row, whether or not it has a timestamp.
            if (!TextUtils.isEmpty(content)) {
                viewHolder.edit_img.setVisibility(View.VISIBLE);
                viewHolder.content_layout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.edit_img.setVisibility(View.GONE);
                viewHolder.content_layout.setVisibility(View.GONE);
            }
            // Covers only the speaker prefix, drawn in the link colour with no underline, and
            // opens speaker editing.
            textSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    editCallBack.editSpeaker(position);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, 0, speaker.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpans.
            viewHolder.content_tv.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.content_tv.setText(textSpan);
        }else {
            viewHolder.edit_img.setVisibility(View.GONE);
        }

        // Covers everything after the prefix and reads isEdit when tapped, not when bound.
        textSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(isEdit){
                    editCallBack.editText(position);
                }else {
                    editCallBack.itemClick(position);
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, speaker.length(), text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


        // The black span on the prefix takes precedence over the TextView colour set below, so the
        // highlight recolours only the text after the speaker.
        textSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,R.color.black)), 0, speaker.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        viewHolder.content_tv.setText(textSpan);
        // Only the row at changePosition is drawn blue. The default of -1 matches no row.
        if(changePosition == position){
            viewHolder.content_tv.setTextColor(this.context.getResources().getColor(R.color.blue_color));
        }else {
            viewHolder.content_tv.setTextColor(this.context.getResources().getColor(R.color.black));
        }
        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    public class ViewHolder {
        public LinearLayout time_lin, content_layout;
        public TextView time_tv;
        public ImageView edit_img;
        public TextView content_tv;
    }

    /**
     * Changes the text of a row that is already on screen without a full rebind. The view must be
     * a row made by getView, since its tag is cast to ViewHolder. The new text is plain, so the
     * spans and speaker colouring are not applied.
     */
    public void updateView(View view, String text) {
        if (view == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.time_lin = view.findViewById(R.id.time_lin);
        viewHolder.content_layout = view.findViewById(R.id.content_layout);
        viewHolder.time_tv = view.findViewById(R.id.time_tv);
        viewHolder.edit_img = view.findViewById(R.id.editImg);
        viewHolder.content_tv = view.findViewById(R.id.content_tv);
        viewHolder.content_tv.setText(text);
    }

    /**
     * Each method receives the adapter position of the row that was tapped.
     */
    public interface EditCallBack {
        void editText(int position);

        void editSpeaker(int position);

        void itemClick(int position);
    }
}
