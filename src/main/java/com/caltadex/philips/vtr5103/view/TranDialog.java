/*
 * Uses the same tran_dialog layout as SetTranDialog, but its toggles take effect only when OK is
 * tapped. showDialog loads both toggle states from SharedPreferencesUtils, shows or hides the rec
 * toggle row, and shows the dialog; taps then flip the local flags and their images. OK passes the
 * label texts and flags to the LangCallBack, saves both flags and dismisses.
 */
package com.caltadex.philips.vtr5103.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;

public class TranDialog extends Dialog implements View.OnClickListener {

    TextView tvTitle;
    TextView tranLang,recLang;
    ImageView tranCheck,recCheck;
    TextView tvOk;
    RelativeLayout recCheckLayout,tranCheckLayout;
    RelativeLayout recLayout;
    LinearLayout tranLayout;
    /**
     * Local toggle state, loaded in showDialog and written back only on OK.
     */
    private boolean isRec = false;
    private boolean isTran = false;

    private Context context;

    private LangCallBack langCallBack;

    private Window mWindow;


    /**
     * 0 for the rec row and 1 for the tran row, as passed to onLangClick.
     */
    int type = 0;

    /**
     * Back and outside touches are ignored, so within the dialog only OK closes it; the width is
     * 80% of the display width, so 720 pixels gives 576.
     */
    public TranDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tran_dialog);
        this.setCanceledOnTouchOutside(false);
        setCancelable(false);

        mWindow = getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        WindowManager m = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display d = m.getDefaultDisplay();
        lp.width = (int) (d.getWidth() * 0.8);

        initViews();
    }

    public void setTranText(String text){
        tranLang.setText(text);
    }

    public void setRecText(String text){
        recLang.setText(text);
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        recLang = findViewById(R.id.rec_lang);
        tranCheck = findViewById(R.id.tran_check);
        recCheck = findViewById(R.id.rec_check);
        tranLang = findViewById(R.id.tran_lang);
        tvOk = findViewById(R.id.tv_ok);
        recCheckLayout = findViewById(R.id.recCheckLayout);
        tranCheckLayout = findViewById(R.id.tranCheckLayout);
        recLayout = findViewById(R.id.rec_layout);
        tranLayout = findViewById(R.id.tran_layout);

        tvOk.setOnClickListener(this);
        recCheck.setOnClickListener(this);
        recLayout.setOnClickListener(this);
        tranCheck.setOnClickListener(this);
        tranLayout.setOnClickListener(this);

    }

    /**
     * Updates only the image; showDialog and onClick keep isTran in step with it.
     */
    private void setTranCheck(boolean tran){
            if(tran){
                tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
            }else{
                tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
            }

    }

    /**
     * Changes only the image; isRec, which OK reports and saves, is set separately in showDialog
     * and onClick.
     */
    public void setRecCheck(boolean rec){
            if(rec){
                recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
            }else{
                recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
            }

    }

    public void showDialog(String title, boolean isShowRecCheck , LangCallBack langCallBack){
        tvTitle.setText(title);
        // With the row hidden the rec toggle cannot be tapped, but the loaded isRec is still
        // reported and saved on OK.
        if(isShowRecCheck){
            recCheckLayout.setVisibility(View.VISIBLE);
        }else {
            recCheckLayout.setVisibility(View.GONE);
        }

        // Reloading on each show discards taps from an earlier showing that were not confirmed
        // with OK.
        isTran = SharedPreferencesUtils.getRecTran();
        isRec = SharedPreferencesUtils.getPeopleRec();


            setTranCheck(isTran);
            setRecCheck(isRec);


        this.langCallBack = langCallBack;
        show();
    }

    public void dismissDialog(){
        if(isShowing()){
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.tv_ok ){
            // The callback comes first with the label texts and flags, then both flags are saved,
            // so the stored values match what the callback received.
            langCallBack.onSureClick(recLang.getText().toString(),tranLang.getText().toString(),isRec,isTran);
            SharedPreferencesUtils.savePeopleRec(isRec);
            SharedPreferencesUtils.saveRecTran(isTran);
            dismissDialog();;
        }else if(v.getId() == R.id.tran_check){
            isTran = !isTran;
            setTranCheck(isTran);
        }else if(v.getId() == R.id.rec_check){
            isRec = !isRec;
            setRecCheck(isRec);
        }else if(v.getId() == R.id.rec_layout){
            type = 0;
            langCallBack.onLangClick(type);
        }else if(v.getId() == R.id.tran_layout){
            // The tran row opens language selection only while tran is on; with tran off the tap
            // is ignored.
            if(isTran){
                type = 1;
                langCallBack.onLangClick(type);
            }
        }
    }


    public interface LangCallBack{
        void onSureClick(String recLang,String acceptLang,boolean isRec,boolean isTran);
        void onLangClick(int type);
    }
}
