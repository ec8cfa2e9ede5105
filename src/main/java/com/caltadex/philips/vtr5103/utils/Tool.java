/*
 * Stateless static helpers used across the app: toasts that may be raised from any thread,
 * network, storage and version checks, rec_language indexes mapped to language codes, millisecond
 * durations turned into HH:mm:ss labels, hex and MD5 text, device file names turned into local
 * names, and sharing a file through a chooser. Helpers that take no Context fall back to
 * MyApplication.getInstance(), so the application must exist first. The only fields are constants,
 * so no helper keeps state between calls.
 */
package com.caltadex.philips.vtr5103.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.caltadex.philips.vtr5103.MyApplication;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: toasts, network and storage checks, language codes, time labels, hex/MD5 text
 * and sharing files.
 */
public class Tool {

    private static final String TAG = "Tool";
    /** 剩余空间下限 300M */
    private static final long MIN_FREE_SPACE = 300L * 1024 * 1024;

    public static void showToast(final Context context, final String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(String msg) {
        show(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT);
    }

    public static void showLengthToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * Toasts are shown on the main thread, as some callers are SDK or worker callbacks.
     */
    private static void show(final Context context, final String msg, final int length) {
        // Uses the application context, so a toast posted for later holds no reference to the
        // caller's activity.
        final Context appContext = context.getApplicationContext();
        // On the main thread the toast is shown at once; from any other thread it is posted to the
        // main looper, because a Toast needs a looper thread to show.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, length).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, length).show();
                }
            });
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; the phone is then reported as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which is also reported as
        // offline.
        return info != null && info.isConnected();
    }

    /**
     * rec_language 0..3 使用百度识别，4 为思必驰中英文转写（区分讲话人）
     */
    public static boolean isBaiduRec(int recItem) {
        // Returns true for every index except 4, including out-of-range values.
        return recItem != 4;
    }

    /**
     * Translation source code of a rec_language index, in the tran_lang_value code space.
     */
    public static String getTranValue(int recItem) {
        // Only indexes 1 and 3 have their own codes; 0, 2, 4 and any other value give cmn-Hans-CN.
        switch (recItem) {
            case 1:
                return "en-US";
            case 3:
                return "yue-Hant-HK";
            default:
                return "cmn-Hans-CN";
        }
    }

    /**
     * Index of a label in the array, 0 when it is not there.
     */
    public static int getLangValue(String[] langs, String lang) {
        // The first match wins, so a duplicated label always gives its lower index; returning 0 on
        // a miss makes the first entry the fallback.
        for (int i = 0; i < langs.length; i++) {
            if (langs[i].equals(lang)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Local base name of a device file: "20240102030405" (yyyyMMddHHmmss) gives "20240102_030405".
     * Other names are kept as they are.
     */
    public static String mcuNameToFileName(String mcuName) {
        // Only a 14-character name is split. Null and other lengths pass through unchanged, so a
        // 15-character local name such as "20240102_030405" is not split again.
        if (mcuName == null || mcuName.length() != 14) {
            return mcuName;
        }
        return mcuName.substring(0, 8) + "_" + mcuName.substring(8);
    }

    /**
     * 毫秒转 HH:mm:ss
     */
    public static String toTime(long ms) {
        // Integer division drops the leftover milliseconds. For 3,725,999 ms, s = 3725, giving
        // 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, so "01:02:05". Hours do not wrap, so 100
        // hours prints as "100:00:00".
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /**
     * 列表中的音频时长
     */
    public static String toPlayTime(long ms) {
        return toTime(ms);
    }

    /**
     * 分段开始时间
     */
    public static String getTimeString(long ms) {
        return toTime(ms);
    }

    /**
     * 校准录音笔时间用的手机当前时间（毫秒）
     */
    public static String getSyncTimeMillis() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The version name shown on the settings page.
     */
    public static String getVersionName(Context context) {
        try {
            // A missing package is logged and gives an empty string, not null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getVersionName: " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, two for each of the 16
     * digest bytes. Any failure, including a null input, is logged and gives an empty string.
     */
    public static String signByMD5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff widens each byte to an int in 0..255, so every byte prints as exactly
                // two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, "signByMD5: " + e.getMessage());
            return "";
        }
    }

    /**
     * Bytes as hex, one token per byte separated by single spaces, e.g. "4d 43 55".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes before every token except the first, so there is no trailing
            // space; an empty array gives "".
            if (i > 0) {
                sb.append(" ");
            }
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * One hex token to its ASCII character, "4d" gives "M".
     */
    public static String AsciiHexToStr(String hex) {
        // Trims the token, parses it in base 16 and casts the result to char: "4d" becomes 77,
        // which is "M". A non-hex token throws NumberFormatException to the caller.
        return String.valueOf((char) Integer.parseInt(hex.trim(), 16));
    }

    public static void shareTxtFile(Context context, File file) {
        share(context, file, "text/plain");
    }

    public static void shareAudioFile(Context context, File file) {
        share(context, file, "audio/*");
    }

    private static void share(Context context, File file, String type) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the content URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, file.getName());
        // NEW_TASK lets the chooser start from a non-activity context, such as the application
        // instance.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * True when less than 300M is free on the storage holding the app's folders.
     */
    public static boolean isSDCardFull() {
        // Usable bytes on primary external storage, logged in whole megabytes; for example, 250 MB
        // free gives true.
        long free = Environment.getExternalStorageDirectory().getUsableSpace();
        Logger.info(TAG, "isSDCardFull: 剩余空间" + free / 1024 / 1024 + "M");
        return free < MIN_FREE_SPACE;
    }

    /**
     * 将应用切换到前台
     */
    public static void setTopApp(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        // getAppTasks lists only this app's tasks; the first one is brought to the front, and
        // nothing happens when the list is empty.
        if (tasks != null && tasks.size() > 0) {
            tasks.get(0).moveToFront();
        }
    }

    /**
     * 唤醒屏幕并解锁
     */
    public static void wakeUpAndUnlock() {
        Context context = MyApplication.getInstance();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "vtr5103:wakeUp");
        // The lock times out after 10,000 ms, so it releases itself without an explicit release
        // call.
        wakeLock.acquire(10000);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = km.newKeyguardLock("unLock");
        lock.disableKeyguard();
    }
}
