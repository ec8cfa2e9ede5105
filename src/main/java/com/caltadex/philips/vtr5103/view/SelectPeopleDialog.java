/*
 * Asks the user to pick a number from one to six and whether to tick a checkbox, then reports the
 * choice through OnSelectPeopleCallBack and stores it with SharedPreferencesUtils.
 * showPeopleDialog resets the view and starts an eight-second countdown driven by mHandler, which
 * posts message 1 to itself once a second and confirms by itself when the count reaches zero.
 * Tapping a number stops the countdown and hides closeLayout, so the dialog then waits for OK or
 * No. The countdown, the number buttons and OK share num and mTime, and each exit path removes
 * pending message 1.
 */
package com.caltadex.philips.vtr5103.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;

public class SelectPeopleDialog extends Dialog implements View.OnClickListener {

    /**
     * Views looked up in initViews; speak1 to speak6 are the number buttons and time shows the
     * seconds left.
     */
    TextView speak1,speak2,speak3,speak4,speak5,speak6,time,tvTitle,tvNo,tvOk;

    CheckBox selectBox;

    LinearLayout closeLayout;

    private Context context;



    /**
     * Last number picked, 1 to 6; it starts at 0 and showPeopleDialog does not reset it, so a
     * later showing reports the earlier pick unless another button is tapped, and a timeout with
     * no pick at all reports 0.
     */
    private int num = 0;


    /**
     * Seconds left in the countdown; showPeopleDialog sets it to 8 and each message 1 lowers it by
     * one.
     */
    private int mTime=8;


   /**
    * Set by showPeopleDialog; tv_no, tv_ok and the timeout all call it, so the dialog has to be
    * shown through that method before any of them can fire.
    */
   private  OnSelectPeopleCallBack onSelectPeopleCallBack;

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * dialog; the view updates in handleMessage depend on that being the main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                // Trace: after showPeopleDialog the first tick turns 8 into 7 and shows "7S"; the
                // eighth tick, about eight seconds in, reaches 0 and takes the confirm branch
                // instead of reposting.
                mTime--;
                if(mTime == 0){
                    // A timeout acts like OK: the callback gets the checkbox state, while the
                    // stored flag is its inverse, as in the tv_ok branch.
                    onSelectPeopleCallBack.onSureClick(num,selectBox.isChecked());
                    SharedPreferencesUtils.setPeopleNum(num);
                    SharedPreferencesUtils.savePeopleRec(!selectBox.isChecked());
                    dismissDialog();
                }else{
                    time.setText(mTime+"S");
                    // Reposting only on the non-zero branch ends the chain at zero;
                    // removeMessages(1) elsewhere breaks it early.
                    mHandler.sendEmptyMessageDelayed(1,1000);
                }
            }
        }
    };



    /**
     * Outside touches are ignored but Back closes the dialog; Back calls neither callback method,
     * and the dismiss listener then clears the countdown.
     */
    public SelectPeopleDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_people);
        this.setCanceledOnTouchOutside(false);
        setCancelable(true);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager m = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display d = m.getDefaultDisplay();
        // The dialog width is 80% of the display width, truncated to int; a 1080-pixel display
        // gives 864.
        lp.width = (int) (d.getWidth() * 0.8);

        initViews();

    }

    /**
     * Binds each view from dialog_select_people and routes all eight buttons to onClick; the
     * checkbox has no listener and is only read when a choice is confirmed.
     */
    private void initViews() {

        tvTitle = findViewById(R.id.tv_title);
        time = findViewById(R.id.time);
        closeLayout = findViewById(R.id.closeLayout);
        speak1 = findViewById(R.id.speak_1);
        speak2  = findViewById(R.id.speak_2);
        speak3 = findViewById(R.id.speak_3);
        speak4 = findViewById(R.id.speak_4);
        speak5 = findViewById(R.id.speak_5);
        speak6 = findViewById(R.id.speak_6);
        tvNo = findViewById(R.id.tv_no);
        tvOk = findViewById(R.id.tv_ok);
        selectBox = findViewById(R.id.people_check);

        speak1.setOnClickListener(this);
        speak2.setOnClickListener(this);
        speak3.setOnClickListener(this);
        speak4.setOnClickListener(this);
        speak5.setOnClickListener(this);
        speak6.setOnClickListener(this);
        tvNo.setOnClickListener(this);
        tvOk.setOnClickListener(this);


        // Every way of closing (OK, No, timeout, Back) ends here, so no tick can fire on a hidden
        // dialog. The listener runs after the dismissal, so a dialog shown again meanwhile keeps
        // its new tick.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isShowing()) mHandler.removeMessages(1);
            }
        });

    }


    /**
     * Any showing instance is dismissed first, so the reset starts from a hidden dialog; then the
     * timer, label, checkbox and closeLayout are reset, the callback is stored and the first tick
     * is posted before the dialog is shown.
     */
    public void showPeopleDialog(OnSelectPeopleCallBack selectPeopleCallBack){

        if(isShowing()){
            dismiss();
        }
        this.onSelectPeopleCallBack = selectPeopleCallBack;
        mTime = 8;
        time.setText(mTime+"S");
        selectBox.setChecked(false);
        closeLayout.setVisibility(View.VISIBLE);
        // The first tick is due one second out and the label already reads "8S", so the display
        // counts 8, 7, and so on down to 1.
        mHandler.sendEmptyMessageDelayed(1,1000);

        show();

    }


    /**
     * Removes pending ticks and dismisses only while showing; on a hidden dialog it does nothing.
     */
    public void dismissDialog(){
        if(isShowing()){
            mHandler.removeMessages(1);
            dismiss();
        }
    }


    @Override
    public void onClick(View v) {

        // All six number cases follow one pattern: record num, stop the countdown so no
        // auto-confirm happens, hide closeLayout, and highlight the tapped button with
        // bg_speak_selector while giving the others a plain background.
        switch (v.getId()){
            case R.id.speak_1:
                num = 1;
                mHandler.removeMessages(1);
                closeLayout.setVisibility(View.GONE);
                speak1.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_selector));
                speak1.setTextColor(context.getResources().getColor(R.color.white));
                speak2.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak2.setTextColor(context.getResources().getColor(R.color.black));
                speak3.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak3.setTextColor(context.getResources().getColor(R.color.black));
                speak4.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak4.setTextColor(context.getResources().getColor(R.color.black));
                speak5.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak6.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                break;
            case R.id.speak_2:
                num =2;
                mHandler.removeMessages(1);
                closeLayout.setVisibility(View.GONE);
                speak1.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak1.setTextColor(context.getResources().getColor(R.color.black));
                speak2.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_selector));
                speak2.setTextColor(context.getResources().getColor(R.color.white));
                speak3.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak3.setTextColor(context.getResources().getColor(R.color.black));
                speak4.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak4.setTextColor(context.getResources().getColor(R.color.black));
                speak5.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak6.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                break;

            case R.id.speak_3:
                num =3;
                mHandler.removeMessages(1);
                closeLayout.setVisibility(View.GONE);
                speak1.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak1.setTextColor(context.getResources().getColor(R.color.black));
                speak2.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak2.setTextColor(context.getResources().getColor(R.color.black));
                speak3.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_selector));
                speak3.setTextColor(context.getResources().getColor(R.color.white));
                speak4.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak4.setTextColor(context.getResources().getColor(R.color.black));
                speak5.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak6.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                break;

            case R.id.speak_4:
                num =4;
                mHandler.removeMessages(1);
                closeLayout.setVisibility(View.GONE);
                speak1.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak1.setTextColor(context.getResources().getColor(R.color.black));
                speak2.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak2.setTextColor(context.getResources().getColor(R.color.black));
                speak3.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak3.setTextColor(context.getResources().getColor(R.color.black));
                speak4.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_selector));
                speak4.setTextColor(context.getResources().getColor(R.color.white));
                speak5.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak6.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                break;

            case R.id.speak_5:
                num =5;
                mHandler.removeMessages(1);
                closeLayout.setVisibility(View.GONE);
                speak1.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak2.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak3.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak4.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                speak5.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_selector));
                speak6.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_num));
                break;

            case R.id.speak_6:
                num = 6;
                mHandler.removeMessages(1);
                closeLayout.setVisibility(View.GONE);
                speak1.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_normal));
                speak2.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_normal));
                speak3.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_normal));
                speak4.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_normal));
                speak5.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_normal));
                speak6.setBackground(ContextCompat.getDrawable(context,R.drawable.bg_speak_selector));
                break;

            // Cancel passes neither num nor the checkbox state and writes no preferences.
            case R.id.tv_no:
                mHandler.removeMessages(1);
                onSelectPeopleCallBack.onCancelClick();
                dismissDialog();
                Log.e("====","onClick: "+selectBox.isChecked());
                break;

            case R.id.tv_ok:
                mHandler.removeMessages(1);
                // The callback receives the checkbox state as isRec, while savePeopleRec stores
                // the negated value; num is saved as picked, which is 0 if no number was tapped.
                onSelectPeopleCallBack.onSureClick(num,selectBox.isChecked());
                SharedPreferencesUtils.savePeopleRec(!selectBox.isChecked());
                SharedPreferencesUtils.setPeopleNum(num);
                dismissDialog();
                break;

            default:
                break;

        }

    }

    /**
     * Implemented by the caller of showPeopleDialog; onSureClick gets the picked number and the
     * checkbox state, and onCancelClick is called only for the No button.
     */
    public interface  OnSelectPeopleCallBack{
        void onSureClick(int num,boolean isRec);
        void onCancelClick();
    }

}
