package com.caltadex.tranlibrary.net;

import android.text.TextUtils;

/**
 * Translation state shared by all presenters: whether a tk has been fetched, the tk itself, the
 * count of first-server errors and the server in use (0 the first server, 1 the fallback).
 */
public class NetConstant {

    /**
     * System property that points the request hosts elsewhere (for example
     * "http://localhost:8080"); when it is not set the built-in URLs are used as they are.
     */
    public static final String BASE_URL_PROPERTY = "vtr5103.baseUrl";

    public static boolean firstApp = false;

    public static String tk = "";

    public static int errorCount = 0;

    public static int type = 0;

    /**
     * Returns url with its scheme, host and port replaced by the base URL setting, if there is one.
     */
    public static String baseUrl(String url) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        int start = url.indexOf("://");
        int path = start < 0 ? -1 : url.indexOf('/', start + 3);
        return path < 0 ? base + "/" : base + url.substring(path);
    }
}
