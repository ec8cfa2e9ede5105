package com.caltadex.philips.vtr5103.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.caltadex.philips.vtr5103.R;

/**
 * Delete bar at the bottom of the file lists while they are in edit mode: 1 deletes the selected
 * files from the phone, 2 from the recorder. The bar neither dims nor takes touches or keys, so
 * the list behind it can still be ticked; it stays until dismissDialog.
 */
public class BottomDialog2 extends Dialog implements View.OnClickListener {
    private View deviceItem;
    private View deviceLine;
    private OnClickListener onClickListener;

    public BottomDialog2(Context context) {
        super(context, R.style.AlertDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bottom2);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        deviceItem = findViewById(R.id.tv_delete_device);
        deviceLine = findViewById(R.id.line_delete);
        findViewById(R.id.tv_delete_phone).setOnClickListener(this);
        deviceItem.setOnClickListener(this);
    }

    /**
     * @param listener  选择回调
     * @param phoneOnly true 时只显示删除手机中的文件
     */
    public void showDialog(OnClickListener listener, boolean phoneOnly) {
        onClickListener = listener;
        deviceItem.setVisibility(phoneOnly ? View.GONE : View.VISIBLE);
        deviceLine.setVisibility(phoneOnly ? View.GONE : View.VISIBLE);
        show();
    }

    public void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (onClickListener == null) {
            return;
        }
        if (v.getId() == R.id.tv_delete_phone) {
            onClickListener.onPopItemClick(1);
        } else {
            onClickListener.onPopItemClick(2);
        }
    }

    public interface OnClickListener {
        void onPopItemClick(int tag);
    }
}
