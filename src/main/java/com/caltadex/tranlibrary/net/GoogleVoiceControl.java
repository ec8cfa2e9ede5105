package com.caltadex.tranlibrary.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the translation request URLs. NetConstant.type picks the server: 0 the first server,
 * which needs the tk and answers with an array, 1 the fallback, which answers {Code,Msg}.
 */
public class GoogleVoiceControl {

    private static final String _URL = "http://translate.example/Translate/Handler.ashx?";

    /**
     * 获取tk
     *
     * @param time 时间戳（毫秒）
     */
    public static String googleTranslateTk(String time) {
        return NetConstant.baseUrl(_URL) + "action=getTk&time=" + time;
    }

    /**
     * 翻译
     *
     * @param from 原文语言
     * @param to   目标语言
     * @param text 翻译文字
     */
    public static String googleTranslateControl(String from, String to, String text) {
        String msg;
        try {
            msg = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            msg = text;
        }
        StringBuilder urlstr = new StringBuilder(NetConstant.baseUrl(_URL));
        if (NetConstant.type == 0) {
            urlstr.append("action=getGoogleTrans");
            urlstr.append("&tk=").append(NetConstant.tk);
        } else {
            urlstr.append("action=getTransRes");
            urlstr.append("&time=").append(System.currentTimeMillis());
        }
        urlstr.append("&sLang=").append(from);
        urlstr.append("&aLang=").append(to);
        urlstr.append("&text=").append(msg);
        return urlstr.toString();
    }
}
