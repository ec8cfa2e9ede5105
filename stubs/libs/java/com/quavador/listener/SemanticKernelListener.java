package com.quavador.listener;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Replacement for the speech SDK's semantic kernel listener (the SDK is not served).
 */
public interface SemanticKernelListener {
    void onInit(int status);

    void onError(AIError error);

    void onResults(AIResult result);
}
