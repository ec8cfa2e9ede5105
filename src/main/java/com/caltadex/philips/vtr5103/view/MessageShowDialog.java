/*
 * Shows one reusable dialog in three modes: a message with OK and an optional cancel button, a
 * titled message, or a titled text field for renaming a file or entering a name. Each show method
 * sets the isTitle, isMsg and isInput flags and the active callback, and init() turns those flags
 * into view visibility before show(). OK and cancel clicks, and the keyboard's search action, go
 * to the callback the last show call stored, and the other callback is cleared. In file mode the
 * entered name is checked against the original name's last four characters and against existing
 * files before EditCallBack.doSure receives the trimmed text.
 */
package com.caltadex.philips.vtr5103.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.Tool;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageShowDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    /**
     * Visibility flags for the title, message and input views; each show method sets all three
     * before init() reads them.
     */
    private boolean isTitle, isMsg, isInput;

    private EditText editTextInput;
    private TextView textViewCancel;
    private TextView textViewSure;
    private TextView textInfo;
    private TextView textTitle;
    /**
     * Original file name set by showInputDialog; validation compares its last four characters and
     * builds the target path from it.
     */
    private String mName;
    private File file;
    /**
     * When true, OK and the search action run file-name validation; when false, any non-empty text
     * is accepted.
     */
    private boolean isFile;

    /**
     * After a show call at most one of these two callbacks is non-null, because each show method
     * clears the other; the click handling calls whichever one is set.
     */
    private ClickCallBack clickCallBack;
    private EditCallBack editCallBack;

    public MessageShowDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_dialog);

        WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay(); // 获取屏幕宽高
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        // The width is 80% of the display width, e.g. a 1080 px display gives 864 px.
        p.width = (int) (display.getWidth() * 0.8);
        // Views can only be looked up after setContentView, so initViews runs last.
        initViews();
    }

    private void initViews() {
        textInfo = findViewById(R.id.tv_msg);
        textTitle = findViewById(R.id.tv_title);
        editTextInput = findViewById(R.id.et_input);
        textViewCancel = findViewById(R.id.tv_no);
        textViewSure = findViewById(R.id.tv_ok);
        // Both buttons share onClick, which dispatches on the view id.
        textViewCancel.setOnClickListener(this);
        textViewSure.setOnClickListener(this);

    }

    /**
     * Dismisses a dialog that is already showing, so a show method called while it is up hides it
     * and shows it again with the new content; must run after the flags are set.
     */
    private void init() {
        if (isShow()) {
            dismiss();
        }
        if (isTitle) {
            textTitle.setVisibility(View.VISIBLE);
        } else {
            textTitle.setVisibility(View.GONE);
        }
        if (isMsg) {
            textInfo.setVisibility(View.VISIBLE);
        } else {
            textInfo.setVisibility(View.GONE);
        }
        if (isInput) {
            editTextInput.setVisibility(View.VISIBLE);
        } else {
            editTextInput.setVisibility(View.GONE);
        }
    }

    /**
     * 显示提示信息
     *
     * @param msg
     * @param isSingle
     */
    public void showDialog(String msg, boolean isSingle, ClickCallBack callBack) {
        isTitle = false;
        isMsg = true;
        isInput = false;
        clickCallBack = callBack;
        editCallBack = null;
        // isSingle true keeps the cancel button; false hides it and leaves only OK.
        if (isSingle) {
            textViewCancel.setVisibility(View.VISIBLE);
        } else {
            textViewCancel.setVisibility(View.GONE);
        }
        textInfo.setText(msg);
        this.setCancelable(true);
        init();
        show();
    }


    /**
     * 显示提示信息
     *
     * @param msgs
     * @param callBack
     */
    public void showDialog(String msgs, ClickCallBack callBack) {
        isTitle = false;
        isMsg = true;
        isInput = false;
        textInfo.setText(msgs);
        clickCallBack = callBack;
        editCallBack = null;
        // The other show methods set this back, so only this dialog is non-cancelable.
        this.setCancelable(false);// 设置点击外部是否消失
        textViewCancel.setVisibility(View.VISIBLE);
        init();
        show();
    }

    /**
     * 显示信息
     *
     * @param msgs     内容信息
     * @param title    标题
     * @param callBack 回调
     */
    public void showDialog(String msgs, String title, ClickCallBack callBack) {
        isTitle = true;
        isMsg = true;
        isInput = false;
        textInfo.setText(msgs);
        textTitle.setText(title);
        clickCallBack = callBack;
        editCallBack = null;
        textViewCancel.setVisibility(View.VISIBLE);
        this.setCancelable(true);
        init();
        show();
    }

    /**
     * 显示输入框
     *
     * @param title
     */
    public void showInputDialog(String title, String path, EditCallBack callBack) {
        isTitle = true;
        isMsg = false;
        isInput = true;
        isFile = true;
        editCallBack = callBack;
        textViewCancel.setVisibility(View.VISIBLE); // 总是显示取消
        clickCallBack = null;
        textTitle.setText(title);
        file = new File(path);
        // The last path segment becomes mName, e.g. dir/clip.mp4 gives clip.mp4.
        mName = file.getName();
        editTextInput.setText(mName);
        // Preselects the name without its extension, so typing replaces only the base name: for
        // clip.mp4 the selection is 0 to 4, covering clip. A name without a dot is selected whole.
        if (mName.contains(".")) {
            editTextInput.setSelection(0, mName.lastIndexOf("."));
        } else {
            editTextInput.setSelection(0, mName.length());
        }
        editTextInput.setFocusable(true);
        editTextInput.setFocusableInTouchMode(true);
        editTextInput.requestFocus();   // 获取焦点
        editTextInput.setOnEditorActionListener(enterListener);

        // Both filters run on every inserted chunk, and either one can replace the chunk with
        // nothing.
        editTextInput.setFilters(new InputFilter[]{emojiFilter, specialCharFilter});

        this.setCancelable(true);
        init();
        show();
        // The keyboard is requested 200 ms after show(), once the window exists. A new Timer
        // thread is created on every call and ends after its one task.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editTextInput, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * @param title    标题
     * @param hint     输入框默认内容
     * @param isFile   是否按文件名校验
     * @param callBack
     */
    public void showNameDialog(String title, String hint, boolean isFile, EditCallBack callBack) {
        isTitle = true;
        isMsg = false;
        isInput = true;
        // When isFile is true, validation reads mName and file, which only showInputDialog
        // assigns, so this relies on an earlier showInputDialog call.
        this.isFile = isFile;
        editCallBack = callBack;
        textViewCancel.setVisibility(View.VISIBLE); // 总是显示取消
        // Resets the OK label from the string resource; the other show methods leave its current
        // text.
        textViewSure.setText(mContext.getString(R.string.tv_sure));
        clickCallBack = null;
        textTitle.setText(title);
        editTextInput.setText(hint);
        // The whole hint is preselected, so typing replaces it.
        editTextInput.setSelection(0, hint.length());
        editTextInput.setFocusable(true);
        editTextInput.setFocusableInTouchMode(true);
        editTextInput.requestFocus();   // 获取焦点
        editTextInput.setOnEditorActionListener(enterListener);

        editTextInput.setFilters(new InputFilter[]{emojiFilter, specialCharFilter});
        this.setCancelable(true);
        init();
        show();
        // Same delayed keyboard request as in showInputDialog: a one-shot Timer shows the keyboard
        // 200 ms after show().
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editTextInput, InputMethodManager.SHOW_FORCED);
            }
        }, 200);


    }

    /**
     * Applies the same checks as the OK button, but only for IME_ACTION_SEARCH; other action ids
     * fall through. It returns false on every path, including after a successful submit.
     */
    private TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Log.i("---", "回车键操作执行");
                String s = editTextInput.getText().toString().trim();
                if (editCallBack != null) {
                    // Empty or whitespace-only input shows a toast and leaves the dialog open.
                    if (TextUtils.isEmpty(s)) {
                        Tool.showToast(mContext, mContext.getString(R.string.file_name_empty));
                        return false;
                    } else {
                        // 非文件名输入不做格式校验
                        if (!isFile) {
                            editCallBack.doSure(editTextInput.getText().toString().trim());
                            closeSoftInput(mContext);
                            dismiss();
                            return false;
                        }
                        // Names shorter than four characters are rejected here, before the
                        // substring calls below, which need at least four characters.
                        if (s.length() < 4) {
                            Tool.showToast(mContext, mContext.getString(R.string.file_format_error));

                            return false;
                        }
                        // Compares the last four characters without regard to case: with original
                        // clip.mp4, the input new.MP4 passes because both end in .MP4 after
                        // upper-casing, while new.avi fails with the format toast.
                        String str1 = s.substring(s.length() - 4, s.length());
                        String str2 = mName.substring(mName.length() - 4, mName.length());

                        // A name that starts with a dot, e.g. .abc.mp4, is rejected with the
                        // name-error toast.
                        if (s.substring(0, 1).equals(".")) {
                            Tool.showToast(mContext, mContext.getString(R.string.file_name_error));
                            return false;
                        }
                        if (!str1.toUpperCase().equals(str2.toUpperCase())) {
                            Tool.showToast(mContext, mContext.getString(R.string.file_format_error));

                            return false;
                        }

                        // The target path is the original path with mName replaced by the new
                        // name. If that file exists and the name changed, a toast is shown and the
                        // base name is selected again; keeping the same name skips this check.
                        if (((new File(file.getPath().replace(mName, s)).exists()) && !mName.equals(s))) {
                            Tool.showToast(mContext, mContext.getString(R.string.file_exists));
                            editTextInput.setSelection(0, s.lastIndexOf("."));

                            return false;
                        }
                        editCallBack.doSure(editTextInput.getText().toString().trim());
                        closeSoftInput(mContext);
                        dismiss();
                    }
                }
            }
            return false;
        }
    };


    /**
     * 过滤emojiFilter
     */
    private InputFilter emojiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Matches the supplementary ranges U+1F000–U+1F3FF and U+1F400–U+1F7FF, written as
            // surrogate pairs, or any char in U+2600–U+27FF. The pattern is compiled on each call.
            Pattern pattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(source);
            // Returning an empty string discards the whole inserted chunk; returning null keeps it
            // unchanged.
            if (matcher.find()) {
                return "";
            }
            return null;
        }
    };

    private InputFilter specialCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            String stringFilters = source.toString();
            // Any listed character in the inserted chunk drops the whole chunk, a single keystroke
            // or a pasted text alike.
            Pattern pattern = Pattern.compile("[`~!@#$%^&*+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
            Matcher matcher = pattern.matcher(stringFilters);
            return matcher.find() ? "" : null;
        }
    };

    /**
     * 判断是否含有emoji符号
     *
     * @param a
     * @return
     */
    public static boolean containsEmoji(String a) {
        // Returns true as soon as one char falls outside the ranges isEmojiCharacter accepts; an
        // empty string returns false.
        int len = a.length();
        for (int i = 0; i < len; i++) {
            char hs = a.charAt(i);
            if (!isEmojiCharacter(hs)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmojiCharacter(char codePoint) {
        // Accepts NUL, tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD. Surrogate halves 0xD800–0xDFFF
        // fall outside, so a string holding a surrogate pair makes containsEmoji return true.
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
            (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
            ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
            && (codePoint <= 0x10FFFF));
    }

    /**
     * 判断对话框是否显示
     *
     * @return 返回true则正在显示
     */
    public boolean isShow() {
        return this.isShowing();
    }

    /**
     * 关闭对话框
     */
    public void dismissDialog() {
        if (isShow()) {
            dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // This text is read even when no EditCallBack is set; in the message modes the
                // hidden field's text is ignored.
                String str = editTextInput.getText().toString().trim();
                if (editCallBack != null) {
                    if (TextUtils.isEmpty(str)) {
                        Tool.showToast(mContext, mContext.getString(R.string.file_name_empty));
                        return;
                    } else {
                        // File mode repeats the search-action checks in the same order. Each
                        // failure returns before dismiss, so the dialog stays open for the user to
                        // correct the name.
                        if (isFile) {
                            if (str.length() < 4) {
                                Tool.showToast(mContext, mContext.getString(R.string.file_format_error));
                                return;
                            }
                            String str1 = str.substring(str.length() - 4, str.length());
                            String str2 = mName.substring(mName.length() - 4, mName.length());

                            if (str.substring(0, 1).equals(".")) {
                                Tool.showToast(mContext, mContext.getString(R.string.file_name_error));
                                return;
                            }
                            if (!str1.toUpperCase().equals(str2.toUpperCase())) {
                                Tool.showToast(mContext, mContext.getString(R.string.file_format_error));
                                return;
                            }

                            if (((new File(file.getPath().replace(mName, str)).exists()) && !mName.equals(str))) {
                                Tool.showToast(mContext, mContext.getString(R.string.file_exists));
                                editTextInput.setSelection(0, str.lastIndexOf("."));
                                return;
                            }
                            editCallBack.doSure(editTextInput.getText().toString().trim());
                            closeSoftInput(mContext);
                        } else {
                            editCallBack.doSure(editTextInput.getText().toString().trim());
                            closeSoftInput(mContext);

                        }
                    }
                }
                // Reached after a successful edit or in the message modes; clickCallBack is null
                // in the input modes, so only one doSure runs.
                if (clickCallBack != null) {
                    clickCallBack.doSure();
                }
                dismiss();
                break;
            case R.id.tv_no:
                // Cancel skips validation and notifies whichever callback the last show call set;
                // only the input path hides the keyboard.
                if (editCallBack != null) {
                    editCallBack.doCancel();
                    closeSoftInput(mContext);
                }
                if (clickCallBack != null) {
                    clickCallBack.doCancel();
                }
                dismiss();
                break;
        }
    }

    /**
     * 关闭输入软键盘
     *
     * @param mContext 上下文
     */
    public void closeSoftInput(Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the dialog's own window token; the Context argument only
        // supplies the service.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }


    /******************************* callback interface *******************************/

    /**
     * 消息回调监听接口
     */
    public interface ClickCallBack {
        /**
         * Used by the message variants; doCancel runs when the cancel button is pressed.
         */
        void doSure();

        void doCancel();
    }

    /**
     * 消息回调监听接口
     */
    public interface EditCallBack {
        /**
         * Receives the trimmed input once validation has passed.
         */
        void doSure(String data);

        void doCancel();
    }
}
