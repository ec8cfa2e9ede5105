package com.baidu.speech;

import android.content.Context;

/**
 * Replacement for the Baidu speech SDK's factory (the SDK is not served). Only the "asr" manager
 * exists; it runs on the plain stand-in recogniser.
 */
public final class EventManagerFactory {

    private EventManagerFactory() {
    }

    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            throw new IllegalArgumentException("unknown event manager: " + name);
        }
        return new AsrEventManager(context);
    }
}
