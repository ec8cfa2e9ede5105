package com.caltadex.philips.vtr5103;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.caltadex.philips.vtr5103.utils.Logger;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.quavador.auth.LicenceServer;
import com.tencent.bugly.Bugly;

/**
 * The app: a Context for code without one, the foreground flag kept from the activity lifecycle,
 * and the licence request behind the cloud transcription.
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    private static MyApplication instance;
    //处于前台的界面个数
    private int startedCount;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //检查更新（设置页 Beta.checkUpgrade）前先初始化 Bugly，应用 ID 未提供
        Bugly.init(getApplicationContext(), "", false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                PlusConstant.isForeground = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                PlusConstant.isForeground = startedCount > 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Asks the licence server for the key (the recorder's name) on a worker thread. Success sets
     * PlusConstant.haveAuth and broadcasts AUTH_SUCCESS; a refusal or a failure broadcasts AUTH_ERROR.
     */
    public void auth(final String authMac) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ok = LicenceServer.authorise(authMac);
                } catch (Exception e) {
                    Logger.error(TAG, "auth: 授权请求失败" + e.getMessage());
                    ok = false;
                }
                PlusConstant.haveAuth = ok;
                Logger.error(TAG, "auth: 授权结果" + ok);
                sendBroadcast(new Intent(ok ? "com.caltadex.philips.vtr5103.AUTH_SUCCESS" : "com.caltadex.philips.vtr5103.AUTH_ERROR"));
            }
        }).start();
    }
}
