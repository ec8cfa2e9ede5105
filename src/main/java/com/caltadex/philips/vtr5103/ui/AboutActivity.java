/*
 * Runs the about screen. Once the layout is set, ButterKnife.bind attaches
 * AboutActivity_ViewBinding, which fills the view fields and routes clicks on five views to
 * OnClick. OnClick closes the screen for the back icon and opens WebActivity with a page address
 * and title for each of the three link rows. It also counts quick logo taps in startTime and count
 * to switch on debug logging.
 */
package com.caltadex.philips.vtr5103.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.Logger;

public class AboutActivity extends BaseActivity {

    /**
     * These fields are package-private so AboutActivity_ViewBinding can assign them on bind and
     * null them on unbind.
     */
    ImageView asIvBack;
    LinearLayout terms;
    LinearLayout privacy;
    LinearLayout licenses;

    /**
     * startTime is the time in milliseconds of the last counted logo tap, and count is how many
     * quick taps have followed it. Both start at zero, so the first tap lands in the slow-tap
     * branch.
     */
    long startTime = 0L;
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // This must come after setContentView, because the binding looks up required views and
        // throws if one is absent.
        ButterKnife.bind(this);
    }

    /**
     * Nothing here marks this method as a handler; AboutActivity_ViewBinding calls it by name for
     * all five clickable views.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.as_iv_back:
                finish();
                break;
            case R.id.terms:
                // Each link opens WebActivity with the "url" and "title" extras. Only the page
                // address and title string differ between the three cases.
                Intent terms = new Intent(AboutActivity.this, WebActivity.class);
                terms.putExtra("url", "http://api.vendor.example:6688/panorama/Philips/Clause_record.html");
                terms.putExtra("title", getResources().getString(R.string.about_terms));
                startActivity(terms);
                break;
            case R.id.privacy:
                Intent privacy = new Intent(AboutActivity.this, WebActivity.class);
                privacy.putExtra("url", "http://api.vendor.example:6688/panorama/Philips/Privacy_record.html");
                privacy.putExtra("title", getResources().getString(R.string.about_privacy));
                startActivity(privacy);
                break;
            case R.id.licenses:
                Intent licenses = new Intent(AboutActivity.this, WebActivity.class);
                licenses.putExtra("url", "http://api.vendor.example:6688/panorama/Philips/Source_record.html");
                licenses.putExtra("title", getResources().getString(R.string.about_licenses));
                startActivity(licenses);
                break;
            case R.id.img_logo:
                // Several quick taps on the logo turn on debug logging
                if(System.currentTimeMillis() - startTime < 1000){
                    // Trace: tap one resets count to 0. Taps two to five, each within a second of
                    // the one before, raise it to 4. Tap six sees count > 3 and enables logging.
                    // count goes back to 0 but startTime is left unchanged.
                    if(count > 3){
                        Logger.setEnable(true);
                        count = 0;
                        Logger.error("AboutActivity", "OnClick: DEBUG");
                    }else{
                        startTime = System.currentTimeMillis();
                        count ++;
                    }
                }else{
                    // A slow tap restarts the window and the count.
                    startTime = System.currentTimeMillis();
                    count = 0;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The only work on destroy is BaseActivity's, which takes the activity out of
        // ActivityCollector.
        super.onDestroy();
    }
}
