/*
 * Shows activity_web2, binds its back icon, title and web container, and closes the screen when
 * onViewClicked is called.
 */
package com.caltadex.philips.vtr5103.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.caltadex.philips.vtr5103.R;

/**
 * The views Web2Activity_ViewBinding binds; the pages themselves open in WebActivity.
 */
public class Web2Activity extends BaseActivity {

    ImageView asIvBack;
    TextView titleTv;
    LinearLayout webLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web2);
        // Must come after setContentView, because binding looks up the views in the content that
        // was just set.
        ButterKnife.bind(this);
    }

    /**
     * It takes no view, so it finishes the activity whatever triggered it.
     */
    public void onViewClicked() {
        finish();
    }
}
