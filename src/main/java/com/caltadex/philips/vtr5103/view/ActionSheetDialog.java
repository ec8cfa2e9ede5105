/*
 * Builds a bottom sheet in two steps. The constructor reads the screen height, then builder()
 * inflates the layout and creates the Dialog. setTitle, setSheetItems, show and dismiss can only
 * be called after builder(), because they use the views and the dialog it creates. setSheetItems
 * fills the list with one row per label plus divider lines, caps the scroll area at half the
 * screen height, and wires each row to report its 1-based position and dismiss the sheet. The
 * cancel button only dismisses.
 */
package com.caltadex.philips.vtr5103.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;

/**
 * Bottom sheet of choices with an optional title and a cancel button, full screen wide. Items
 * are set anew before each show; the listener gets the chosen item counted from 1.
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private ScrollView sLayoutContent;
    private LinearLayout lLayoutContent;
    private int screenHeight;

    public ActionSheetDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Screen height in pixels, read once at construction; setSheetItems uses half of it as the
        // scroll cap.
        screenHeight = windowManager.getDefaultDisplay().getHeight();
    }

    public ActionSheetDialog builder() {
        View view = View.inflate(context, R.layout.view_action_sheet, null);
        // Sets the minimum width to the display width in pixels, so the content spans the screen.
        view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
        txtTitle = view.findViewById(R.id.txt_title);
        sLayoutContent = view.findViewById(R.id.sLayout_content);
        lLayoutContent = view.findViewById(R.id.lLayout_content);
        TextView txtCancel = view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // LEFT|BOTTOM gravity with x = y = 0 and a MATCH_PARENT width pins the sheet to the bottom
        // edge across the full width.
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        // The title is visible only after this call. Call it before setSheetItems if a divider
        // should appear above the first item, because that check reads the title's visibility.
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(title);
        return this;
    }

    /**
     * Replaces the items. A click dismisses the sheet and reports the item's position from 1.
     */
    public ActionSheetDialog setSheetItems(String[] items, final OnSheetItemClickListener listener) {
        // Clears the previous rows, so each call replaces the items instead of appending to them.
        lLayoutContent.removeAllViews();
        float density = context.getResources().getDisplayMetrics().density;
        // Rows are 48 dp tall: at density 3.0, each row is 144 px.
        int itemHeight = (int) (48 * density);
        // 超过半屏时可滚动
        ViewGroup.LayoutParams params = sLayoutContent.getLayoutParams();
        // Example: a 1920 px screen gives a 960 px cap. Seven rows of 144 px make 1008 px, which
        // exceeds the cap, so the area is fixed at 960 px and scrolls. Six rows make 864 px, so
        // the area wraps its content.
        params.height = items.length * itemHeight > screenHeight / 2 ? screenHeight / 2 : ViewGroup.LayoutParams.WRAP_CONTENT;
        sLayoutContent.setLayoutParams(params);
        for (int i = 0; i < items.length; i++) {
            // Copied into a final local for the click listener; adding 1 makes the first item
            // report 1.
            final int which = i + 1;
            // A 1 px divider goes between items, and above the first item only when a title is
            // visible.
            if (i > 0 || txtTitle.getVisibility() == View.VISIBLE) {
                View line = new View(context);
                line.setBackgroundResource(R.color.line_color);
                lLayoutContent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView textView = new TextView(context);
            textView.setText(items[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(context.getResources().getColor(R.color.blue_color));
            textView.setBackgroundResource(R.drawable.sheet_item_bg);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null; the sheet still dismisses either way.
                    if (listener != null) {
                        listener.onSheetItemClick(which);
                    }
                    dialog.dismiss();
                }
            });
            lLayoutContent.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface OnSheetItemClickListener {
        void onSheetItemClick(int which);
    }
}
