package com.tencent.bugly;

import android.content.Context;

/**
 * Stand-in for the Bugly SDK's entry point (update service). The served 1.5.23 AAR loads under
 * Robolectric but its upgrade module cannot start there (no process name for pid 0, so
 * Beta.checkUpgrade() fails inside the SDK), and its answers come only from the vendor's server.
 * init keeps the application context for Beta.
 */
public class Bugly {

    public static Context applicationContext;

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }
}
