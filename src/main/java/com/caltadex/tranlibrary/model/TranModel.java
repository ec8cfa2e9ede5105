package com.caltadex.tranlibrary.model;

import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.net.ApiException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the translation requests as plain GETs; each gives one ResponseBody, read in full
 * before it is handed on. A reply with an error status counts as a failed request.
 */
public class TranModel implements TranContract.Model {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * The tk comes from the own server, not from the first translation server, so its failure is
     * a failed request (1002) whichever server translates.
     */
    @Override
    public Observable<ResponseBody> getTranKt(String url) {
        return get(url).onErrorResumeNext(new Function<Throwable, ObservableSource<ResponseBody>>() {
            @Override
            public ObservableSource<ResponseBody> apply(Throwable e) {
                return Observable.error(new ApiException(ApiException.NETWORK_ERROR, "获取tk失败"));
            }
        });
    }

    @Override
    public Observable<ResponseBody> tranTextStr(String url) {
        return get(url);
    }

    private Observable<ResponseBody> get(final String url) {
        return Observable.create(new ObservableOnSubscribe<ResponseBody>() {
            @Override
            public void subscribe(ObservableEmitter<ResponseBody> emitter) throws Exception {
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    emitter.onNext(ResponseBody.create(body.contentType(), body.bytes()));
                    emitter.onComplete();
                } finally {
                    response.close();
                }
            }
        });
    }
}
