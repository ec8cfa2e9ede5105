package com.caltadex.philips.vtr5103.utils;

import com.caltadex.philips.vtr5103.MyApplication;

import java.io.File;

/**
 * App-wide state flags and the storage folders. The folders live under the app's external files
 * dir (filesDir when there is none) and are created when this class loads. mOpusAudioPath and
 * mResultPath end with "/", mJsonPath with "/." (hidden JSON files), the other paths with neither.
 */
public class PlusConstant {

    /** 应用根目录，存放 audioInfo.txt、syncInfo.txt、renameInfo.txt */
    public static String LOCAL_OTG_PATH;
    /** 实时录音文件目录（.pcm、.wav） */
    public static String mLocalAudioPath;
    /** 从录音笔同步的文件目录（.pcm、.wav） */
    public static String mSyncAudioPath;
    /** 同步的原始 opus 目录，以 / 结尾 */
    public static String mOpusAudioPath;
    /** 转写结果目录，以 / 结尾 */
    public static String mResultPath;
    /** 转写分段 JSON 文件前缀（隐藏文件），以 /. 结尾 */
    public static String mJsonPath;
    /** 语音合成临时目录 */
    public static String playDir;
    /** 长音频切割临时目录 */
    public static String tmpDir;

    /** 长音频阈值（秒） */
    public static int LONG_AUDIO_TIME = 300;
    /** 长音频切割时长（秒） */
    public static int CUT_TIME = 300;

    public static boolean isConnection = false;
    public static boolean isRecord = false;
    public static boolean isPause = false;
    public static boolean isSpeech = false;
    public static boolean isSync = false;
    public static boolean isSyncSpeech = false;
    public static boolean isSyncPause = false;
    public static boolean isLongAudio = false;
    public static boolean isPhone = false;
    public static boolean isStartDecode = false;
    /** 识别授权，只有 MyApplication.auth 成功时置 true */
    public static boolean haveAuth = false;
    public static boolean isForeground = false;
    public static boolean isDecode = false;

    public static String BT_DEVICE_MAC = "";
    public static String city = "";

    static {
        MyApplication app = MyApplication.getInstance();
        File root = app.getExternalFilesDir(null);
        if (root == null) {
            root = app.getFilesDir();
        }
        LOCAL_OTG_PATH = root.getPath();
        mLocalAudioPath = dir(root, "audio");
        mSyncAudioPath = dir(root, "sync");
        mOpusAudioPath = dir(root, "opus") + "/";
        mResultPath = dir(root, "result") + "/";
        mJsonPath = dir(root, "json") + "/.";
        playDir = dir(root, "play");
        tmpDir = dir(root, "tmp");
    }

    private static String dir(File root, String name) {
        File file = new File(root, name);
        file.mkdirs();
        return file.getPath();
    }
}
