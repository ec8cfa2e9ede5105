package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Replacement for the speech SDK's real-time transcription listener (the SDK is not served).
 * onInit(0) means the engine is ready; results are JSON strings in AIResult type 0.
 */
public interface AILASRRealtimeListener {
    void onInit(int status);

    void onError(AIError error);

    void onResults(AIResult result);

    void onResultDataReceived(byte[] data, int size);

    void onReadyForSpeech();

    void onRawDataReceived(byte[] data, int size);
}
