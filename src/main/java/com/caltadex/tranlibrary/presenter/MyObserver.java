/*
 * Bridges an RxJava stream of raw HTTP bodies to the translation view and a caller-supplied
 * ResponseImpl. onNext reads the body once as text, hands it unparsed to the view, and passes
 * non-empty text on to the callback. onError maps the throwable through CustomException; a
 * GOOGLE_ERROR code also sets NetConstant.type to 1 and notifies the view and then the callback,
 * before the view's generic onError. With isLong set, the view's onComplete is withheld so that a
 * chunked caller can report completion itself.
 */
package com.caltadex.tranlibrary.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.net.CustomException;
import com.caltadex.tranlibrary.net.NetConstant;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.ResponseBody;

public class MyObserver implements Observer<ResponseBody> {


    private TranContract.View mView;
    private boolean isLong;

    private ResponseImpl onResponse;

    public MyObserver(boolean isLong,TranContract.View mView, ResponseImpl onResponse) {
        this.onResponse = onResponse;
        this.mView = mView;
        this.isLong = isLong;
    }

    @Override
    public void onSubscribe(Disposable d) {

        if (mView != null) {
            mView.onSubscribe();
        }
    }


    @Override
    public void onNext(ResponseBody response) {
        try {
            // string() reads the whole body into memory and closes it, so it can be called only
            // once per response.
            String result = response.string();

            if(mView != null){
                mView.onResponse(result);
            }

            if(!TextUtils.isEmpty(result)){
                onResponse.onSuccess(result);
            }

        }catch (IOException e){
            e.printStackTrace();
        }


    }

    @Override
    public void onError(Throwable e) {
        ApiException exception = CustomException.handleException(e);
        Log.e("tran", "onError: "+exception.getDisplayMessage() );
        if (mView != null) {
            if(exception.getCode() == ApiException.GOOGLE_ERROR){
                NetConstant.type = 1;
                mView.onGoogleError();
                onResponse.onGoogleError();
            }
            mView.onError(exception);
        }
    }

    @Override
    public void onComplete() {

        if (mView != null && !isLong) {
            mView.onComplete();
        }
    }

    /**
     * The presenter implements this to parse each result and to decide on retries.
     */
    interface ResponseImpl{
        void onSuccess(String result);

        void onGoogleError();
    }

}
