/*
 * Translates text through a model whose requests return Observables of response bodies, with
 * shared state kept in NetConstant (tk, firstApp, errorCount, type). When firstApp is false, a
 * token is fetched first and stored before any translation request goes out. Text up to 200
 * characters goes out in one request from tran. Longer text is cut by NTool.getCutText and sent
 * one chunk at a time by tran2, which starts the next chunk only after the previous one succeeds
 * and appends each result to a builder. Each response is classified by its first character: '['
 * and '{' are parsed by TranJsonParse, while '<' counts as a Google error and is retried.
 */
package com.caltadex.tranlibrary.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.caltadex.tranlibrary.base.BasePresenter;
import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.model.TranModel;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.net.CustomException;
import com.caltadex.tranlibrary.net.GoogleVoiceControl;
import com.caltadex.tranlibrary.net.NetConstant;
import com.caltadex.tranlibrary.net.RxScheduler;
import com.caltadex.tranlibrary.util.NTool;
import com.caltadex.tranlibrary.util.TranJsonParse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class TranPresenter extends BasePresenter<TranContract.View> implements TranContract.Presenter {

    String TAG = TranPresenter.class.getSimpleName();

    private TranContract.Model model;
    /**
     * AllList and both builders belong to the latest long text. tran2 is handed them, so a long
     * text started before another finishes keeps its own. tkCount is shared by all calls.
     */
    private List<String> AllList = new ArrayList<>();
    private StringBuilder stringBuilder = new StringBuilder();
    private StringBuilder stringBuilder2 = new StringBuilder();
    /**
     * Counts '[' responses from both tran and tran2. Starting from 0, the 21st such response makes
     * it 21, which is greater than 20, so it resets to 0 and clears NetConstant.firstApp; the next
     * request then fetches a new token first.
     */
    private int tkCount;


    /**
     * Attaches the view at once, so isViewAttached is true as soon as the constructor returns.
     */
    public TranPresenter(TranContract.View view) {
        model = new TranModel();
        attachView(view);
    }


    @Override
    public void tranText(String from, String to, String msg) {

        // The guards run in this order: a detached view, then empty text, then matching languages.
        // Equal languages return msg unchanged with success flag true and complete without any
        // request. from must be non-null because equals is called on it.
        if (!isViewAttached()) {
            Log.i(TAG, "tranText: 未绑定");
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            Log.i(TAG, "tranText: 翻译内容为空");
            return;
        }

        if (from.equals(to)) {
            if (isViewAttached()) {
                mView.onSuccess(true, msg);
                mView.onComplete();
            }
            return;
        }

        // firstApp true means a token was stored and has not been expired by tkCount, so the token
        // request is skipped.
        if (NetConstant.firstApp) {

            Log.i(TAG, "tranText: ===111===" + tkCount);

            tran(from, to, msg);

        } else {//先获取tk

            // The token request is built from the current time in milliseconds, turned into a
            // string.
            model.getTranKt(GoogleVoiceControl.googleTranslateTk(System.currentTimeMillis() + ""))
                    .compose(RxScheduler.Obs_io_main())
                    .subscribe(new Observer<ResponseBody>() {
                        // Lets onComplete skip the translation when the body could not be read.
                        boolean tkFailed;

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {

                            try {

                                // If reading the body throws, that is reported as the token
                                // request's error, and onComplete then neither marks the token
                                // as fetched nor translates.
                                NetConstant.tk = responseBody.string();

                                Log.i(TAG, "onNext: tk  " + NetConstant.tk);

                            } catch (IOException e) {
                                e.printStackTrace();
                                tkFailed = true;
                                onError(e);
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed token request only reports to the view; firstApp stays
                            // false, so the next call to tranText asks for a token again.
                            ApiException exception = CustomException.handleException(e);
                            Log.i(TAG, "onError:=== " + e.getLocalizedMessage());
                            if (isViewAttached())
                                mView.onError(exception);
                        }

                        @Override
                        public void onComplete() {
                            if (tkFailed) return;
                            Log.i(TAG, "onComplete: 获取TK成功 ");
                            // Set before tran runs, so this call and any tran2 chunks that follow
                            // skip the token step.
                            NetConstant.firstApp = true;
                            tran(from, to, msg);
                        }
                    });
        }
    }

    private void tran(String from, String to, String msg) {

        if (TextUtils.isEmpty(msg)) {
            Log.i(TAG, "tran: 翻译内容为空");
            return;
        }

        Log.i(TAG, "tran: 内容  " + msg.length());

        // Fresh list and builders replace the fields, so the new long text gets its own state
        // while earlier chains keep theirs. The first chunk is sent here, and each success in
        // tran2 sends the next.
        if (msg.length() > 200) {
            AllList = NTool.getCutText(msg, 200);
            stringBuilder = new StringBuilder();
            stringBuilder2 = new StringBuilder();
            tran2(from, to, AllList.get(0), AllList, stringBuilder, stringBuilder2);
        } else {

            // isLong is false, so MyObserver itself calls the view's onComplete after this single
            // response.
            model.tranTextStr(GoogleVoiceControl.googleTranslateControl(from, to, msg))
                    .compose(RxScheduler.Obs_io_main())
                    .subscribe(new MyObserver(false, mView, new MyObserver.ResponseImpl() {
                        @Override
                        public void onSuccess(String result) {
                            try {

                                // Here '[' reports success flag true using getGoogleMsg2, and '{'
                                // reports false using getGoogleMsg. Any other first character
                                // besides '<' makes no further call; the view has already received
                                // the raw text from MyObserver.
                                if (result.startsWith("[")) {

                                    tkCount++;
                                    if (tkCount > 20) {
                                        tkCount = 0;
                                        NetConstant.firstApp = false;
                                    }


                                    if (isViewAttached()){
                                        mView.onSuccess(true, TranJsonParse.getGoogleMsg2(result));
                                    }


                                } else if (result.startsWith("{")) {
                                    if (isViewAttached()){
                                        mView.onSuccess(false, TranJsonParse.getGoogleMsg(result));
                                    }
                                } else if (result.startsWith("<")) {
                                    if (isViewAttached()) {
                                        mView.onGoogleError();
                                    }
                                    // errorCount is shared with tran2. For example, starting from
                                    // 0, the third '<' makes it 3, which is greater than 2, so
                                    // type is set to 1.
                                    NetConstant.errorCount = NetConstant.errorCount + 1;
                                    Log.i(TAG, "onSuccess: 出错" + NetConstant.errorCount);
                                    if (NetConstant.errorCount > 2) {
                                        NetConstant.type = 1;
                                        Log.i(TAG, "onGoogleError: 切换百度");
                                    }
                                    // Retries the same text by subscribing to a new request.
                                    tran(from, to, msg);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                ApiException exception = CustomException.handleException(e);
                                if (isViewAttached()) {
                                    if(exception.getCode() == ApiException.PARSE_ERROR){
                                        tran(from, to, msg);
                                    }
                                    mView.onError(exception);
                                }
                            }
                        }

                        @Override
                        public void onGoogleError() {
                            NetConstant.errorCount = NetConstant.errorCount + 1;
                            Log.i(TAG, "onGoogleError: 谷歌出错" + NetConstant.errorCount);
                            if (isViewAttached()) {
                                mView.onGoogleError();
                            }

                            if (NetConstant.errorCount > 2) {
                                NetConstant.type = 1;
                                Log.i(TAG, "onGoogleError: 切换百度");
                            }

                            tran(from, to, msg);
                        }
                    }));

        }
    }

    /**
     * Translates one chunk. The head of AllList must be this chunk, because a success removes
     * index 0 and then sends the new head. AllList and the builders are those of the chunk's text.
     */
    private void tran2(String from, String to, String msg, List<String> AllList, StringBuilder stringBuilder, StringBuilder stringBuilder2) {

        if (TextUtils.isEmpty(msg)) {
            Log.i(TAG, "tran2: 翻译内容为空");
            return;
        }

        // firstApp can be cleared partway through a long text by tkCount. When that happens, this
        // chunk waits for a new token and is then sent again with the same list and builders.
        if (!NetConstant.firstApp) {
            model.getTranKt(GoogleVoiceControl.googleTranslateTk(System.currentTimeMillis() + ""))
                    .compose(RxScheduler.Obs_io_main())
                    .subscribe(new Observer<ResponseBody>() {
                        boolean tkFailed;

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {

                            try {

                                NetConstant.tk = responseBody.string();

                                Log.i(TAG, "onNext: tk  " + NetConstant.tk);

                            } catch (IOException e) {
                                e.printStackTrace();
                                tkFailed = true;
                                onError(e);
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A token failure ends the long text: the view gets onError, no
                            // further chunk is sent, and the unsent chunks stay in the list.
                            ApiException exception = CustomException.handleException(e);
                            if (isViewAttached())
                                mView.onError(exception);
                        }

                        @Override
                        public void onComplete() {
                            if (tkFailed) return;
                            Log.i(TAG, "onComplete: 获取TK成功 ");
                            NetConstant.firstApp = true;
                            tran2(from, to, msg, AllList, stringBuilder, stringBuilder2);
                        }
                    });

        } else {

            // isLong is true, so MyObserver does not complete the view after each chunk;
            // onComplete is called here only once the list is empty.
            model.tranTextStr(GoogleVoiceControl.googleTranslateControl(from, to, msg))
                    .compose(RxScheduler.Obs_io_main())
                    .subscribe(new MyObserver(true, mView, new MyObserver.ResponseImpl() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                // Both '[' and '{' report success flag true for the joined text,
                                // unlike tran, where '{' reports false.
                                if (result.startsWith("[")) {

                                    tkCount++;
                                    if (tkCount > 20) {
                                        tkCount = 0;
                                        NetConstant.firstApp = false;
                                    }

                                    if (isViewAttached()) {

                                        // Trace with the list [a, b, c]: a success on a removes
                                        // index 0, leaving [b, c]; the result is appended and b is
                                        // sent. After c the list is empty, so the view receives
                                        // the whole joined text and then completes. While the view
                                        // is detached, nothing is removed and the chain stops.
                                        if (AllList.size() > 0) {
                                            AllList.remove(0);
                                        }
                                        // Collects the source chunks that have been sent, in
                                        // order, alongside the translated text.
                                        stringBuilder2.append(msg);
                                        String fromGoogle = TranJsonParse.getGoogleMsg2(result);
                                        stringBuilder.append(fromGoogle);
                                        if (AllList.size() == 0) {
                                            mView.onSuccess(true, stringBuilder.toString());
                                            mView.onComplete();
                                        } else {
                                            tran2(from, to, AllList.get(0), AllList, stringBuilder, stringBuilder2);
                                        }

                                    }
                                } else if (result.startsWith("{")) {
                                    if (isViewAttached()) {
                                        if (AllList.size() > 0) {
                                            AllList.remove(0);
                                        }
                                        stringBuilder2.append(msg);
                                        String fromGoogle = TranJsonParse.getGoogleMsg(result);
                                        stringBuilder.append(fromGoogle);
                                        if (AllList.size() == 0) {
                                            mView.onSuccess(true, stringBuilder.toString());
                                            mView.onComplete();
                                        } else {
                                            tran2(from, to, AllList.get(0), AllList, stringBuilder, stringBuilder2);
                                        }

                                    }
                                } else if (result.startsWith("<")) {
                                    if (isViewAttached()) {
                                        mView.onGoogleError();
                                    }
                                    NetConstant.errorCount = NetConstant.errorCount + 1;
                                    Log.i(TAG, "onNext: 出错" + NetConstant.errorCount);
                                    if (NetConstant.errorCount > 2) {
                                        NetConstant.type = 1;
                                        Log.i(TAG, "onGoogleError: 切换百度");
                                    }
                                    // Re-sends the same chunk; the list is unchanged, so its head
                                    // still matches msg.
                                    tran2(from, to, msg, AllList, stringBuilder, stringBuilder2);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                ApiException exception = CustomException.handleException(e);
                                if (isViewAttached()) {
                                    // A PARSE_ERROR re-sends the same chunk without removing it
                                    // from the list, and the view still gets onError for the
                                    // failed attempt.
                                    if(exception.getCode() == ApiException.PARSE_ERROR){
                                        Log.i(TAG, "onSuccess: "+exception.getDisplayMessage());
                                        tran2(from, to, msg, AllList, stringBuilder, stringBuilder2);
                                    }
                                    mView.onError(exception);
                                }
                            }
                        }

                        @Override
                        public void onGoogleError() {
                            NetConstant.errorCount = NetConstant.errorCount + 1;
                            Log.i(TAG, "onGoogleError: 谷歌出错" + NetConstant.errorCount);
                            if (isViewAttached()) {
                                mView.onGoogleError();
                            }

                            if (NetConstant.errorCount > 2) {
                                NetConstant.type = 1;
                                Log.i(TAG, "onGoogleError: 切换百度");
                            }

                            // Retries the same chunk with the same list and builders, so the
                            // joined result keeps its order.
                            tran2(from, to, msg, AllList, stringBuilder, stringBuilder2);
                        }
                    }));


        }
    }


}
