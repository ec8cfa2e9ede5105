/*
 * Base activity that registers itself with ActivityCollector from onCreate until onDestroy. It
 * gives subclasses empty versions of the request callbacks required by TBaseActivity to override,
 * and shows a toast for one error code.
 */
package com.caltadex.philips.vtr5103.ui;

import android.os.Bundle;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.ActivityCollector;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.tranlibrary.base.TBaseActivity;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;

public class BaseActivity extends TBaseActivity<TranPresenter> {

    String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removal pairs with the add in onCreate, so a destroyed activity leaves the
        // collector.
        ActivityCollector.removeActivity(this);
    }

    @Override
    public void onGoogleError() {

    }

    @Override
    public void onSubscribe() {

    }

    @Override
    public void onSuccess(boolean isSuccess, String data) {

    }

    @Override
    public void onError(ApiException ex) {
        // Only code 1002 shows the tran_error toast. Code 1001 and any other code are ignored.
        switch (ex.getCode()){
            case 1001:
                break;
            case 1002:
                Tool.showToast(BaseActivity.this, getString(R.string.tran_error));
                break;
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onResponse(String json) {

    }
}
