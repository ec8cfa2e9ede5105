/*
 * Wraps one ActionSheetDialog, built once in the constructor and reused by each show call, which
 * sets the items and click listener, and in one overload a title first.
 */
package com.caltadex.philips.vtr5103.view;

import android.content.Context;

public class SheetDialog {

    private Context mContext;
    private ActionSheetDialog mDialog;

    public SheetDialog(Context context) {
        mContext = context;
        mDialog = new ActionSheetDialog(mContext).builder();
    }

    public void show(String[] items, ActionSheetDialog.OnSheetItemClickListener onSheetItemClickListener) {
        mDialog.setSheetItems(items, onSheetItemClickListener).show();
    }

    /**
     * The untitled show does not call setTitle.
     */
    public void show(String title, String[] items, ActionSheetDialog.OnSheetItemClickListener onSheetItemClickListener) {
        mDialog.setTitle(title);
        show(items, onSheetItemClickListener);
    }

    public void dismiss() {
        if (mDialog == null) {
            return;
        }
        mDialog.dismiss();
    }


}
