package com.tencent.bugly.beta;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.bugly.Bugly;

/**
 * Stand-in for Bugly's upgrade module: there is no update server here, so every check answers
 * that no newer version exists, shown as a toast like the SDK's own manual check does.
 * Nothing happens before Bugly.init.
 */
public class Beta {

    private static final String NO_NEWER_VERSION = "当前已是最新版本";

    public static void checkUpgrade() {
        if (Bugly.applicationContext == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Bugly.applicationContext, NO_NEWER_VERSION, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
