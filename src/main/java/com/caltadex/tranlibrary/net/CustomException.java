package com.caltadex.tranlibrary.net;

import org.json.JSONException;

import java.io.IOException;

/**
 * Turns a failure of a translation request into an ApiException code.
 */
public class CustomException {

    /**
     * A reply that cannot be parsed gives 1001. A failed request gives 1000 while the first server
     * is in use (NetConstant.type 0), so the caller switches to the fallback, and 1002 otherwise.
     */
    public static ApiException handleException(Throwable e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        if (e instanceof JSONException || e instanceof ClassCastException) {
            return new ApiException(ApiException.PARSE_ERROR, "解析错误");
        }
        if (e instanceof IOException) {
            if (NetConstant.type == 0) {
                return new ApiException(ApiException.GOOGLE_ERROR, "谷歌翻译请求失败");
            }
            return new ApiException(ApiException.NETWORK_ERROR, "网络错误");
        }
        return new ApiException(ApiException.NETWORK_ERROR, "未知错误");
    }
}
