/*
 * Sends text to the translation request in GoogleVoiceControl on a background task and reports
 * each translated piece to a Handler. Text of up to 200 characters goes out as one request whose
 * reply is handled by the mCallBack field. Longer text is cut into pieces of at most 200
 * characters, and each piece is sent from its own GetTranslateThread. Every reply is posted as a
 * Message whose what is the caller's code and whose data holds the text under "result" and the
 * piece index under "item"; read, parse and request failures post an empty message with what 14. A
 * GoogleTranState, if set before execute, is told when the task starts and stops.
 */
package com.caltadex.philips.vtr5103.google;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.philips.vtr5103.manage.OkHttpManager;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;

public class GoogleTransTask extends AsyncTask<Void, Void, String> {

    final String TAG = "GoogleTransTask";
    /**
     * Both constructors replace this default with whatCode, and it becomes the what of every
     * result Message.
     */
    private int what = 11;
    private String fromLan, toLan;
    private String message;
    /**
     * Index of the last piece sent; each chunk increments it before sending, so with the first
     * constructor's -1 the first piece is 0.
     */
    private int item = -1;
    private Handler mHandler;
    private GoogleTranState tranState;

    public GoogleTransTask(Handler handler, String messageStr, String fromLanStr, String toLanStr, int whatCode) {
        mHandler = handler;
        message = messageStr;
        toLan = toLanStr;
        fromLan = fromLanStr;
        what = whatCode;
        item = -1;
    }

    /**
     * Numbering starts after item: with item 4, chunks are tagged 5, 6 and so on, while a short
     * message is posted with 4 itself.
     */
    public GoogleTransTask(Handler handler, String messageStr, String fromLanStr, String toLanStr, int whatCode, int item) {
        mHandler = handler;
        message = messageStr;
        toLan = toLanStr;
        fromLan = fromLanStr;
        what = whatCode;
        this.item = item;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (tranState != null) {
            tranState.startTran();
        }

    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays empty on every path; translations reach the caller only through mHandler.
        String resultStr = "";
        Log.e("alen", "开始翻译" + message);
        // 超过200字时按标点分段，每段单独翻译
        if (message.length() > 200) {
            // Example: 450 characters whose last full-width stop in the first 200 is at index 150
            // send characters 0 to 149 as one piece and keep the 299 after the stop; if the next
            // 200 hold no punctuation they go whole, and the remaining 99 are sent as the last
            // piece before break.
            while (message.length() > 200) {
                String firstStr = message.substring(0, 200);
                int comma = firstStr.lastIndexOf("，");
                int stop = firstStr.lastIndexOf("。");
                int comma2 = firstStr.lastIndexOf(",");
                int stop2 = firstStr.lastIndexOf(".");
                // The split point becomes the largest index of any of the four marks, or 0 when
                // none appear; a mark at index 0 is treated the same as none.
                if (comma == -1) {
                    comma = 0;
                }
                if (comma < stop) {
                    comma = stop;
                }
                if (comma < comma2) {
                    comma = comma2;
                }
                if (comma < stop2) {
                    comma = stop2;
                }
                // The mark itself is dropped: the piece ends before it and the rest starts after
                // it.
                if (comma > 0) {
                    item++;
                    String str = firstStr.substring(0, comma);
                    Log.e("alen", "翻译结果111：");
                    // Each piece runs on its own thread, so replies can arrive in any order; the
                    // item index tells them apart.
                    new GetTranslateThread(fromLan, toLan, str, item).start();
                    message = message.substring(comma + 1);
                    // The remainder must be sent here, because the loop condition would otherwise
                    // end the loop without sending it.
                    if (message.length() <= 200) {
                        item++;
                        Log.e("alen", "翻译结果222：");
                        new GetTranslateThread(fromLan, toLan, message, item).start();
                        break;
                    }
                } else {
                    // With no usable mark, the cut falls at exactly 200 characters, which may
                    // split a word.
                    item++;
                    Log.e("alen", "翻译结果333：");
                    new GetTranslateThread(fromLan, toLan, firstStr, item).start();
                    message = message.substring(200);

                    if (message.length() <= 200) {
                        item++;
                        Log.e("alen", "翻译结果444：");
                        new GetTranslateThread(fromLan, toLan, message, item).start();
                        break;
                    }
                }
            }

            return resultStr;

        } else {
            Log.e("alen", "翻译内容：" + message);
            // The reply goes to mCallBack, which tags it with the unchanged item value.
            GoogleVoiceControl.googleTranslateControl(fromLan, toLan, message, mCallBack);
        }

        return resultStr;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs when doInBackground returns; for long text that is once the threads are started,
        // not when their replies arrive.
        if (tranState != null) {
            tranState.stopTran();
        }
    }

    /**
     * Must be called before execute for startTran to be reached.
     */
    public void setTranState(GoogleTranState tranState) {
        this.tranState = tranState;
    }

    public interface GoogleTranState {
        void startTran();

        void stopTran();
    }

    /**
     * Keeps its own copy of the piece text and index, because the shared message and item fields
     * keep changing while the loop runs.
     */
    private class GetTranslateThread extends Thread {
        private String from;
        private String to;
        private String tranStr;
        private int mItem;

        public GetTranslateThread(String slan, String alan, String textStr, int item) {
            from = slan;
            to = alan;
            tranStr = textStr;
            mItem = item;
        }

        @Override
        public void run() {
            super.run();
            GoogleVoiceControl.googleTranslateControl(from, to, tranStr, new OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {
                    try {
                        String resultS = response.body().string();
                        Log.i(TAG, "=====body.toString =============" + resultS);
                        // getGoogleMsg yields an empty string when the reply's Code is not 0, so a
                        // success message may carry empty text.
                        String str = JsonParse.getGoogleMsg(resultS);
                        Log.e(TAG, "翻译结果2：" + str);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", str);
                        bundle.putInt("item", mItem);
                        Message message = new Message();
                        // Reads the outer task's what, so all pieces share one message code.
                        message.what = what;
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    } catch (IOException e) {
                        Log.e(TAG, "onSuccess: 异常");
                        // Code 14 is sent with no data, so the receiver cannot tell which piece
                        // failed.
                        mHandler.sendEmptyMessage(14);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(14);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: 翻译异常");
                    mHandler.sendEmptyMessage(14);
                }
            });
        }
    }

    /**
     * Created with the task, it reads item and what only when the reply arrives; only the
     * single-request path uses it.
     */
    OkHttpManager.HttpCallBack mCallBack = new OkHttpManager.HttpCallBack() {
        @Override
        public void onSuccess(Response response) {
            String resultS = null;
            try {
                resultS = response.body().string();
                String str = JsonParse.getGoogleMsg(resultS);
                Log.e(TAG, "翻译结果2：" + str);
                Bundle bundle = new Bundle();
                bundle.putString("result", str);
                bundle.putInt("item", item);
                Message message = new Message();
                message.what = what;
                message.setData(bundle);
                mHandler.sendMessage(message);
            } catch (IOException e) {
                Log.e(TAG, "onSuccess: 异常");
                e.printStackTrace();
                mHandler.sendEmptyMessage(14);
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(14);
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "onFailure: 翻译异常");
            mHandler.sendEmptyMessage(14);
        }
    };
}
