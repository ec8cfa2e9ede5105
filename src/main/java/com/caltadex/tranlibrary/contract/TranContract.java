/*
 * Declares the roles of translation: View takes results and failures as callbacks, Model turns a
 * request URL into an Observable of the reply body, and Presenter starts a translation of msg
 * between two languages.
 */
package com.caltadex.tranlibrary.contract;

import com.caltadex.tranlibrary.net.ApiException;

import io.reactivex.Observable;
import okhttp3.ResponseBody;

/**
 * Translation contract: the screen (View), the HTTP requests (Model) and the presenter.
 */
public interface TranContract {

    interface View {
        void onSuccess(boolean isGoogle, String data);

        void onError(ApiException ex);

        void onComplete();

        void onGoogleError();

        void onResponse(String json);

        void onSubscribe();
    }

    interface Model {
        Observable<ResponseBody> getTranKt(String url);

        Observable<ResponseBody> tranTextStr(String url);
    }

    interface Presenter {
        void tranText(String from, String to, String msg);
    }
}
