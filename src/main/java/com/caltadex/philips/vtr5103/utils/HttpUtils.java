/*
 * Builds a GET query from the app name, device name, OS, longitude and latitude, and hands it to
 * the OkHttpManager singleton. The callback passed with it only logs the status code or the error,
 * so callers never learn whether the upload worked.
 */
package com.caltadex.philips.vtr5103.utils;

import com.caltadex.philips.vtr5103.manage.OkHttpManager;
import com.caltadex.tranlibrary.net.NetConstant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Response;

/**
 * Reports to the server where the phone is, with the app and recorder names.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";

    private static final String ADDRESS_URL = "http://api.vendor.example:6688/panorama/getAddress?";

    /**
     * 上传定位信息，结果只记录日志
     *
     * @param appName    应用名
     * @param deviceName 录音笔名称
     * @param os         系统
     * @param lon        经度
     * @param lat        纬度
     */
    public static void getAddress(String appName, String deviceName, String os, double lon, double lat) {
        // The first parameter is added with no "?" or "&". This relies on the string from
        // NetConstant.baseUrl already ending with the query separator.
        StringBuilder urlstr = new StringBuilder(NetConstant.baseUrl(ADDRESS_URL));
        try {
            // URLEncoder form-encodes the value, so a space becomes "+" and Chinese characters
            // become %XX sequences.
            urlstr.append("app=").append(URLEncoder.encode(appName, "UTF-8"));
            urlstr.append("&device=").append(URLEncoder.encode(deviceName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            urlstr.append("app=").append(appName);
            urlstr.append("&device=").append(deviceName);
        }
        // os is not encoded. lon and lat are added as Double.toString text, for example 116.4.
        urlstr.append("&os=").append(os);
        urlstr.append("&lon=").append(lon);
        urlstr.append("&lat=").append(lat);
        OkHttpManager.getInstance().getUrl(urlstr.toString(), new OkHttpManager.HttpCallBack() {
            @Override
            public void onSuccess(Response response) {
                Logger.info(TAG, "getAddress: 上传定位 " + response.code());
                // The body is never read. Closing the response frees its connection.
                response.close();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.error(TAG, "getAddress: 上传定位失败 " + e.getLocalizedMessage());
            }
        });
    }
}
