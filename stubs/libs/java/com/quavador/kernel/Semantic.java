package com.quavador.kernel;

/**
 * Replacement for the speech SDK's local semantic engine binding (the SDK and its native library
 * are not served). Only the declarations are here; nothing in the app starts the semantic kernel.
 */
public class Semantic {

    public interface semantic_callback {
        int run(int type, byte[] data, int length);
    }

    public native long init(String config, semantic_callback callback);

    public native int start(String text);

    public native void destroy();
}
