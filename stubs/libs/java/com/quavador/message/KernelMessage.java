package com.quavador.message;

/**
 * Replacement for the speech SDK's kernel message (the SDK is not served): a type and its payload.
 */
public class KernelMessage {

    public int type;

    public Object payload;

    public KernelMessage(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
