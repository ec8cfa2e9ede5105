package com.baidu.speech;

/**
 * Replacement for the Baidu speech SDK's event callback (the SDK is not served): an event name, its
 * JSON parameters and, for audio events, the bytes.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
