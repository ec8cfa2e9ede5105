package com.caltadex.tranlibrary.base;

import android.support.v7.app.AppCompatActivity;

import com.caltadex.tranlibrary.contract.TranContract;

/**
 * Activity base for screens that translate: subclasses create mPresenter; it is detached when
 * the screen is destroyed.
 */
public abstract class TBaseActivity<P extends BasePresenter> extends AppCompatActivity implements TranContract.View {

    protected P mPresenter;

    @Override
    protected void onDestroy() {
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        super.onDestroy();
    }
}
