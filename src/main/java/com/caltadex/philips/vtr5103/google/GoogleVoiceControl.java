/*
 * Builds signed GET request URLs for a translation service and hands them, with the caller's
 * callback, to the shared OkHttpManager. Both the speech and translation calls pass _KEY followed
 * by the current time in milliseconds to Tool.signByMD5 and also send that same time, so sign and
 * time must come from one reading of the clock. If URL-encoding fails, the raw text is appended
 * instead.
 */
package com.caltadex.philips.vtr5103.google;

import android.text.TextUtils;

import com.caltadex.philips.vtr5103.manage.OkHttpManager;
import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.Tool;
import com.caltadex.tranlibrary.net.NetConstant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 获取语音播报服务
 */

public class GoogleVoiceControl {

    private static final String _URL = "http://translate.example/Translate/Handler.ashx?";
    /**
     * Joined with the timestamp to form the input of the sign parameter.
     */
    private static final String _KEY = "YOUR_API_KEY";

    private static String tk = "979037.979037";

    /**
     * 谷歌TTS 播放
     */
    public static void googleTtsControl(String lang, String msg, OkHttpManager.HttpCallBack callBack) {
        Long tss = System.currentTimeMillis();
        String sign = Tool.signByMD5(_KEY + tss);
        StringBuilder urlstr = new StringBuilder(NetConstant.baseUrl(_URL));
        String text = null;
        try {
            // Encoding keeps characters such as '&', '=' and spaces in the text from breaking the
            // query string.
            text = URLEncoder.encode(msg, "UTF-8");
            urlstr.append("action=getTTS");//URL地址固定的参数Action
            urlstr.append("&sign=").append(sign);//接口校验签名
            urlstr.append("&time=").append(tss);//时间戳（毫秒）
            urlstr.append("&sLang=").append(lang);//原文语言代号
            urlstr.append("&text=").append(text);//需要朗读的文字
            urlstr.append("&speed=1");//朗读速度
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only repeats the
            // same parameters with unencoded text.
            e.printStackTrace();
            urlstr.append("action=getTTS");
            urlstr.append("&sign=").append(sign);
            urlstr.append("&time=").append(tss);
            urlstr.append("&sLang=").append(lang);
            urlstr.append("&text=").append(msg);
            urlstr.append("&speed=1");
        }
        String s = urlstr.toString();
        Logger.info("tts", "googleTtsControl: " + s);
        OkHttpManager.getInstance().getUrl(s, callBack);
    }

    /**
     * 翻译
     *
     * @param slan  原文语言
     * @param alan  目标语言
     * @param textc 翻译文字
     */
    public static void googleTranslateControl(String slan, String alan, String textc, OkHttpManager.HttpCallBack callBack) {
        String text;
        // If either code is missing, both are replaced, so a lone source or target is not kept;
        // the default pair is Simplified Mandarin to US English.
        if (TextUtils.isEmpty(slan) || TextUtils.isEmpty(alan)) {
            slan = "cmn-Hans-CN";
            alan = "en-US";
        }
        // One clock reading feeds both sign and time so the two stay consistent.
        long tss = System.currentTimeMillis();
        String sign = Tool.signByMD5(_KEY + tss);
        StringBuilder urlstr = new StringBuilder(NetConstant.baseUrl(_URL));
        try {
            text = URLEncoder.encode(textc, "UTF-8");
            urlstr.append("action=getTransRes");//URL地址固定的参数Action
            urlstr.append("&sign=").append(sign);//接口校验签名
            urlstr.append("&time=").append(tss);//时间戳（毫秒）
            urlstr.append("&sLang=").append(slan);//原文语言代号
            urlstr.append("&aLang=").append(alan);//目标语言代号
            urlstr.append("&text=").append(text);//需要翻译的文字
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            urlstr.append("action=getTransRes");
            urlstr.append("&sign=").append(sign);
            urlstr.append("&time=").append(tss);
            urlstr.append("&sLang=").append(slan);
            urlstr.append("&aLang=").append(alan);
            urlstr.append("&text=").append(textc);
        }
        String s = urlstr.toString();
        Logger.info("tran", "googleTranslateControl: " + s);

        // The callback gets the raw Response and does its own parsing, as GoogleTransTask does
        // with JsonParse.getGoogleMsg.
        OkHttpManager.getInstance().getUrl(s, callBack);
    }
}
