/*
 * Builds one OkHttpClient on first use behind a synchronized getInstance, with a 10-second connect
 * timeout and a 20-second read timeout, and runs GET requests on it asynchronously. getUrl passes
 * results to the caller's HttpCallBack. Network or I/O errors go to onFailure. Any request that
 * gets an answer goes to onSuccess with the Response, whatever its status code.
 */
package com.caltadex.philips.vtr5103.manage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttp client for the translation and TTS requests. Callbacks run on OkHttp's worker
 * thread with the body not yet read.
 */
public class OkHttpManager {

    private static OkHttpManager instance;
    private OkHttpClient client;

    private OkHttpManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * synchronized so that two threads calling this for the first time cannot build two clients.
     */
    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    /**
     * 异步 GET 请求
     */
    public void getUrl(String url, final HttpCallBack callBack) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException is passed on as it is, so a timeout and an unreachable host both
                // arrive at the same callback.
                callBack.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A 404 or 500 also arrives here, so the callback has to check
                // response.isSuccessful() and close the body when it is done with it.
                callBack.onSuccess(response);
            }
        });
    }

    public interface HttpCallBack {
        void onSuccess(Response response);

        void onFailure(Exception e);
    }
}
