/*
 * Holds process-wide SDK settings in static fields: logging switches, timeouts, the app context, a
 * session id, and a synchronized map of named string options. Callers should fill the map with
 * putConfigs before init, because init reads two of its keys to decide whether to push PCM save
 * parameters to the system AudioManager. logWithLevel updates LogSettings first and then hands the
 * level and message to Logger.configure.
 */
package com.quavador.lite;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.quavador.common.Logger;

import java.util.HashMap;
import java.util.Map;

public final class GlobalConfig {
	public static boolean logEnabled = false;
	
	public static int logMode = 0;
	
	public static int connectTimeout = 5000;
	
	public static int maxCacheSize = 100;

    /**
     * 日志等级，默认为0
     */
    public static int logLevel = 0;
    /**
     * 单日志文件最多行数
     */
    public static int maxLogCount = 100;
    /**
     * 日志是否输出到文件
     */
    public static boolean fileLogEnabled;
    /**
     * 日志所存放的目录
     */
    public static String logFilePath;
    /**
     * 日志前缀信息
     */
    public static String logPrefix;

    /**
     * 日志上传的服务器地址
     */
    public static String logServerUrl = "https://log.sdk.example";
    /**
     * 上传日志文件的行数阈值
     */
    public static int logUploadCount = 0;

    /**
     * 配置项
     */
    private static final Map<String, String> configMap = new HashMap<String, String>();
	
	private static Context appContext;
	
	public static boolean debugMode;
	
	/**
	 * 会话id
	 */
	private static int sessionId=0;

	public static boolean uploadEnabled = false;

	/**
	 * 是否开启数据上报
	 */
	public static boolean reportEnabled = true;
	/**
	 * 用户id
	 */
	public static String userId=null;
	
	private static String logTag="VoiceSdk";
	
	private static int cacheTimeout = 1200;
	
	/**
	 * Stores the context, then applies the audio options; any exception in that step is logged,
	 * and init still returns 0.
	 */
	public static int init (Context context){
		appContext = context;
		Logger.debug(logTag, "mContext " + appContext);
		try {
			if (GlobalConfig.hasConfig("KEY_FESPX_2REFENCE_ENABLE")) {
				boolean enable = Boolean.parseBoolean(GlobalConfig.getConfig("KEY_FESPX_2REFENCE_ENABLE"));
				String directoryPath = GlobalConfig.getConfig("KEY_FESPX_2REFENCE_PATH");
				// Runs when the feature is disabled, or when it is enabled with a non-empty path;
				// enabled with an empty or absent path changes nothing.
				if (!enable || !TextUtils.isEmpty(directoryPath)) {
					// A disabled entry with no path key sends an empty location rather than the
					// text null.
					if (directoryPath == null) {
						directoryPath = "";
					}
					Logger.info("Audio2RefSetting", "enable "+enable+" directoryPath "+directoryPath);
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setParameters("pcm_save_location="+directoryPath);
					audioManager.setParameters("pcm_save_enable="+enable);
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, "init: " + e.toString());
		}
		return 0;
	}

    public static void logInfo(String message) {
        Logger.configure(3, message);
    }

    public static void logWithLevel(int level, String msg) {
        // An empty message keeps the previous output setting; levels at or below 3 switch debug on
        // but never switch it off.
        if (!TextUtils.isEmpty(msg)) {
            LogSettings.logOutput = msg;
        }
        if (level <= 3) {
            LogSettings.debugEnabled=true;
        }
        Logger.configure(level, msg);
    }

	public static Context getContext() {
		return appContext;
	}
	
	public static int getCacheTimeout() {
		return cacheTimeout;
	}

	public static void setCacheTimeout(int cacheTimeout) {
		GlobalConfig.cacheTimeout = cacheTimeout;
	}
	
	/**
	 * Entries with existing keys are overwritten; the class lock is shared with getConfig and
	 * hasConfig.
	 */
	public synchronized static void putConfigs(Map<String, String> map) {
		configMap.putAll(map);
	}
	
	public synchronized static String getConfig(String key){
		return configMap.get(key);
	}
	
	private synchronized static boolean hasConfig(String key){
		return configMap.containsKey(key);
	}

	public static int getSessionId() {
		return sessionId;
	}

	public static void setSessionId(int sessionId) {
		GlobalConfig.sessionId = sessionId;
	}
	
}
