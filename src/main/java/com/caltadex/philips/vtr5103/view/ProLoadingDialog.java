/*
 * Shows a loading dialog, half the display width, with a progress bar and a fading status text; by
 * default it cannot be cancelled. showDialog resets progress to 0, restarts the text animation and
 * shows the dialog, and dismissDialog stops the animation and resets progress. After
 * setKeyDown(true), back must be pressed twice within 2000 ms to notify OnKeyDownListener and
 * close the dialog.
 */
package com.caltadex.philips.vtr5103.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.philips.vtr5103.view.loadText.FadeInTextView;

public class ProLoadingDialog extends Dialog {
    private Context context;
    private Window mWindow;
    private FadeInTextView loadText;
    private CircleProgressBar progressBar;
    private View recdialog;
    private boolean isKeyDown = false;
    /**
     * Time of the last back press that showed the cancel toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long sTime = 0;

    public ProLoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        this.context = context;
        recdialog = View.inflate(context, R.layout.pro_loading_dialog, null);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWindow = this.getWindow();
        final WindowManager.LayoutParams lp = mWindow.getAttributes();
        // The width is half the display width, e.g. a 1080 px display gives 540 px.
        lp.width = (int) (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 0.5);

        setContentView(recdialog);

        // Outside touches and back are blocked by default; setCancel can turn back cancellation on
        // again.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        progressBar = recdialog.findViewById(R.id.progressBar);
        loadText = recdialog.findViewById(R.id.tv_dialog_wait);
    }

    private OnKeyDownListener onKeyDownListener;

    public void setOnKeyDownListener(OnKeyDownListener onKeyDownListener) {
        this.onKeyDownListener = onKeyDownListener;
    }

    /**
     * @param p 虚拟进度
     */
    public void setProgress(long p) {
        progressBar.setProgress(p);
    }

    /**
     * @param p 虚拟最大进度
     */
    public void setProMax(long p) {
        progressBar.setMax(p);
    }

    public void setCancel(boolean b) {
        setCancelable(b);
    }

    public void setKeyDown(boolean b) {
        isKeyDown = b;
    }

    public void setLoadText(String str) {
        loadText.setTextString(str + ".", "...");
        // Stops any running animation first, so the start call below restarts it with the new
        // text.
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
    }

    public void showDialog(String str) {
        // Dismisses first, so a call while the dialog is showing shows it again with progress
        // reset to 0.
        dismiss();
        progressBar.setProgress(0);
        loadText.setTextString(str + ".", "...");
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
        show();
    }

    public void dismissDialog() {
        if (isShowing()) {
            if (loadText.isLoading()) {
                loadText.stopFadeInAnimation();
            }
            progressBar.setProgress(0);
            dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("Dialog", "onKey: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDown) {
            // Example: a press at 10000 ms sets sTime and shows the toast. A second press at 11500
            // ms notifies the listener and closes the dialog, while a second press at 12500 ms
            // only shows the toast again and resets sTime.
            if ((System.currentTimeMillis() - sTime) > 2000) {
                sTime = System.currentTimeMillis();
                Tool.showToast(context, context.getString(R.string.cancel_transfer_files));
                return false;
            } else {
                if (onKeyDownListener != null) {
                    onKeyDownListener.onKeyDownClick();
                }
                dismissDialog();
                return true;
            }
        }
        // With isKeyDown false, or for any other key, the default Dialog handling applies.
        return super.onKeyDown(keyCode, event);
    }

    public interface OnKeyDownListener {
        void onKeyDownClick();
    }
}
