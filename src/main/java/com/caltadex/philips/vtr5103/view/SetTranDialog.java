/*
 * Shows two language rows with on/off toggles and hands the chosen languages and toggle states to
 * a LangCallBack when OK is tapped. Callers fill the labels and starting toggles through the
 * setters, then call showDialog, which sets the title and callback and shows the dialog. Tapping a
 * language row asks the callback, through onLangClick, to pick a language, and turning the rec
 * toggle on forces the tran toggle off. Of the toggles, only a tap on tran_check writes to
 * SharedPreferencesUtils, and it does so at the moment of the tap.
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

public class SetTranDialog extends Dialog implements View.OnClickListener {

    TextView tvTitle;
    TextView tranLang,recLang,txtRec;
    ImageView tranCheck,recCheck;
    TextView tvOk;
    RelativeLayout recCheckLayout;
    RelativeLayout recLayout;
    LinearLayout tranLayout;
    /**
     * Toggle states shown by the ic_on and ic_off images; onClick and the two public setters keep
     * each flag and its image in step.
     */
    private boolean isTranCheck = false;
    private boolean isRecCheck = false;

    private Context context;

    private LangCallBack langCallBack;

    private Window mWindow;


    /**
     * 0 for the rec row and 1 for the tran row, as passed to onLangClick.
     */
    int type = 0;

    /**
     * Back and outside touches do not close it, so within the dialog only OK does; the width is
     * 80% of the display width.
     */
    public SetTranDialog(Context context) {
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

    /**
     * Sets the flag and its image together, without saving and without touching the rec toggle.
     */
    public void setTranCheck(boolean tranCheck){
        this.isTranCheck = tranCheck;
        if(tranCheck){
            this.tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
        }else{
            this.tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
        }
    }

    public void setRecCheck(boolean recCheck){
        this.isRecCheck = recCheck;
        if(recCheck){
            this.recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
        }else{
            this.recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
        }

    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        recLang = findViewById(R.id.rec_lang);
        txtRec = findViewById(R.id.txt_rec);
        tranCheck = findViewById(R.id.tran_check);
        recCheck = findViewById(R.id.rec_check);
        tranLang = findViewById(R.id.tran_lang);
        tvOk = findViewById(R.id.tv_ok);
        recCheckLayout = findViewById(R.id.recCheckLayout);
        recLayout = findViewById(R.id.rec_layout);
        tranLayout = findViewById(R.id.tran_layout);

        tvOk.setOnClickListener(this);
        recCheck.setOnClickListener(this);
        recLayout.setOnClickListener(this);
        tranCheck.setOnClickListener(this);
        // recCheckLayout and txtRec are looked up but get no listener; the toggles react only
        // through their image views.
        tranLayout.setOnClickListener(this);

    }

    /**
     * The title and callback are set before show(), so the callback is in place for the first
     * click.
     */
    public void showDialog(String title, boolean isShowRecCheck , LangCallBack langCallBack){
        tvTitle.setText(title);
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
            // Reports whatever text the two labels hold, as last written by setRecText and
            // setTranText, rec first and then tran.
            langCallBack.onSureClick(recLang.getText().toString(),tranLang.getText().toString(),isRecCheck,isTranCheck);
            dismiss();
        }else if(v.getId() == R.id.rec_check){
            if(isRecCheck){
                isRecCheck = false;
                recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
            }else{
                isRecCheck = true;
                recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
                // Turning rec on forces tran off; turning rec off leaves tran as it is.
                if(isTranCheck){
                    isTranCheck = false;
                    tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
                }
            }
        }else if(v.getId() == R.id.rec_layout){
            type = 0;
            langCallBack.onLangClick(type);
        }else if(v.getId() == R.id.tran_check){
            if(isTranCheck){
                isTranCheck = false;
                tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
            }else{
                isTranCheck = true;
                tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
            }
            // Saved on every tap of this toggle, so the stored value changes at once rather than
            // when OK is tapped.
            SharedPreferencesUtils.saveRecTran(isTranCheck);
        }else if(v.getId() == R.id.tran_layout){
            // The tran row opens language selection only while tran is on; otherwise the tap does
            // nothing.
            if(isTranCheck){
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
