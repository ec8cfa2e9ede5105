package com.caltadex.tranlibrary.base;

import android.support.v4.app.Fragment;

import com.caltadex.tranlibrary.contract.TranContract;

/**
 * Fragment base for pages that translate: subclasses create mPresenter; it is detached when
 * the page is destroyed.
 */
public abstract class TBaseFragment<P extends BasePresenter> extends Fragment implements TranContract.View {

    protected P mPresenter;

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        super.onDestroy();
    }
}
