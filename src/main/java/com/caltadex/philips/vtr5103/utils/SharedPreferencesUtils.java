/*
 * Reads and writes the app's settings in one private preferences file, and each getter supplies a
 * default when its key was never saved. Every setter goes through putBoolean, putInt or putString,
 * which commit with apply. A get made right after a set in the same process therefore sees the new
 * value, while the disk write may still be pending. Keys are string literals repeated in each
 * getter and setter pair, so renaming only one side makes the getter fall back to its default.
 */
package com.caltadex.philips.vtr5103.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltadex.philips.vtr5103.MyApplication;

/**
 * The app's saved settings. Language and device-setting values are array indexes, so every
 * default is a valid index.
 */
public class SharedPreferencesUtils {

    /**
     * File name passed to getSharedPreferences; changing it opens an empty file, so every getter
     * returns its default.
     */
    private static final String NAME = "vtr5103_config";

    /**
     * Looks the preferences up through the application instance on every call, so
     * MyApplication.getInstance() must already be set before any getter or setter runs.
     */
    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    private static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    private static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /** 是否第一次连接录音笔 */
    public static boolean getFirst() {
        // Defaults to true, so a fresh install counts as a first connection until setFirst(false)
        // is stored.
        return sp().getBoolean("first", true);
    }

    public static void setFirst(boolean first) {
        putBoolean("first", first);
    }

    public static String getBleMac() {
        // Gives an empty string when no address has been saved, never null from the default.
        return sp().getString("BleMac", "");
    }

    public static void setBleMac(String mac) {
        putString("BleMac", mac);
    }

    public static String getDeviceName() {
        return sp().getString("DeviceName", "");
    }

    public static void setDeviceName(String name) {
        putString("DeviceName", name);
    }

    /** 授权用的录音笔名称 */
    public static String getAuthMac() {
        return sp().getString("AuthMac", "");
    }

    public static void setAuthMac(String authMac) {
        putString("AuthMac", authMac);
    }

    /** 录音笔时间是否已校准 */
    public static boolean getSyncTime() {
        return sp().getBoolean("SyncTime", false);
    }

    public static void setSyncTime(boolean sync) {
        putBoolean("SyncTime", sync);
    }

    /** 识别语言，rec_language 下标 */
    public static int getFromLan() {
        // Default 0 is the first rec_language entry; Tool.isBaiduRec and Tool.getTranValue take
        // this same index.
        return sp().getInt("fromLan", 0);
    }

    public static void fromLan(int index) {
        putInt("fromLan", index);
    }

    /** 实时转写的翻译语言，gen_language 下标 */
    public static int getToLan() {
        // Default 1, unlike fromLan's 0, so a fresh install picks the second gen_language entry as
        // the live translation target.
        return sp().getInt("toLan", 1);
    }

    public static void toLan(int index) {
        putInt("toLan", index);
    }

    /** 文件转写的翻译语言，gen_language 下标 */
    public static int getRecToLan() {
        // Kept separate from toLan, so file transcription and live transcription can target
        // different languages; it also defaults to index 1.
        return sp().getInt("recToLan", 1);
    }

    public static void recToLan(int index) {
        putInt("recToLan", index);
    }

    /** 是否翻译 */
    public static boolean getRecTran() {
        return sp().getBoolean("RecTran", false);
    }

    public static void saveRecTran(boolean tran) {
        putBoolean("RecTran", tran);
    }

    /** 转写前是否选择讲话人数 */
    public static boolean getPeopleRec() {
        return sp().getBoolean("PeopleRec", true);
    }

    public static void savePeopleRec(boolean peopleRec) {
        putBoolean("PeopleRec", peopleRec);
    }

    /**
     * PeopleNum is written here, but no getter in this class reads it back.
     */
    public static void setPeopleNum(int num) {
        putInt("PeopleNum", num);
    }

    /** 自动关机开关 */
    public static boolean getShutdown() {
        return sp().getBoolean("Shutdown", false);
    }

    public static void saveShutdown(boolean shutdown) {
        putBoolean("Shutdown", shutdown);
    }

    /** 录音质量，record_quality 下标 */
    public static int getRecordQuality() {
        return sp().getInt("RecordQuality", 0);
    }

    public static void saveRecordQuality(int type) {
        putInt("RecordQuality", type);
    }

    /** 录音模式，record_type 下标 */
    public static int getRecordType() {
        return sp().getInt("RecordType", 0);
    }

    public static void saveRecordType(int type) {
        putInt("RecordType", type);
    }

    /** 播放模式，play_type 下标 */
    public static int getPlayType() {
        return sp().getInt("PlayType", 0);
    }

    public static void savePlayType(int type) {
        putInt("PlayType", type);
    }

    /** 背光时间，light_type 下标 */
    public static int getMinuteItem() {
        // Default 0 is the first light_type entry, like the other device settings stored as
        // indexes.
        return sp().getInt("MinuteItem", 0);
    }

    public static void saveMinuteItem(int type) {
        putInt("MinuteItem", type);
    }
}
