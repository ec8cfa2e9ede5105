package com.caltadex.tranlibrary.base;

/**
 * Holds the view a presenter reports to; the view is dropped when its screen goes away.
 */
public class BasePresenter<V> {

    protected V mView;

    public void attachView(V view) {
        this.mView = view;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public void detachView() {
        this.mView = null;
    }
}
