/*
 * Wraps a FadeInTextView in a modal dialog that neither back nor an outside tap can cancel.
 * showLoading sets the text, restarts the dot animation and shows the dialog only if it is hidden,
 * so repeated calls just change the text. dismissDialog stops the animation before dismissing,
 * which removes the view's pending step.
 */
package com.caltadex.philips.vtr5103.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.view.loadText.FadeInTextView;

/**
 * Modal waiting dialog with a spinner and animated text, half the screen wide. It cannot be
 * cancelled by the user; showLoading while showing only changes the text.
 */
public class LoadingDialog extends Dialog {
    private FadeInTextView loadText;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        View view = View.inflate(context, R.layout.dialog_loading, null);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 宽度为屏幕的一半
        lp.width = (int) (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 0.5);
        setContentView(view);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        loadText = view.findViewById(R.id.tv_loading);
    }

    public void showLoading(String str) {
        // The base text gets one dot, and "..." is then added one character at a time: "Loading"
        // shows "Loading." up to "Loading....".
        loadText.setTextString(str + ".", "...");
        // startFadeInAnimation does nothing while already running, so the animation is stopped
        // first to restart its timing for the new text.
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
        if (!isShowing()) {
            show();
        }
    }

    public void dismissDialog() {
        if (isShowing()) {
            if (loadText.isLoading()) {
                loadText.stopFadeInAnimation();
            }
            dismiss();
        }
    }
}
