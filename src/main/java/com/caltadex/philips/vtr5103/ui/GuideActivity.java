package com.caltadex.philips.vtr5103.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.caltadex.philips.vtr5103.R;

/**
 * 使用指南：opened from Settings. Each step shows its title, picture and text; Next goes to the
 * following step and finishes after the last one, Back returns to the previous step or leaves the
 * guide from the first one. The views are bound by GuideActivity_ViewBinding.
 */
public class GuideActivity extends BaseActivity {

    ImageView imgBack;
    TextView guideTitle;
    ImageView guideImg;
    Button btNext;
    TextView guideInfo;

    private static final int[] GUIDE_IMGS = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4};
    private String[] titles;
    private String[] infos;
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ButterKnife.bind(this);
        titles = getResources().getStringArray(R.array.guide_title);
        infos = getResources().getStringArray(R.array.guide_info);
        showStep();
    }

    private void showStep() {
        guideTitle.setText(titles[step]);
        guideImg.setImageResource(GUIDE_IMGS[step]);
        guideInfo.setText(infos[step]);
        btNext.setText(step == titles.length - 1 ? R.string.guide_finish : R.string.guide_next);
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                if (step == 0) {
                    finish();
                } else {
                    step--;
                    showStep();
                }
                break;
            case R.id.bt_next:
                if (step == titles.length - 1) {
                    finish();
                } else {
                    step++;
                    showStep();
                }
                break;
        }
    }
}
