package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Replacement for the speech SDK's file transcription listener (the SDK is not served). Each step
 * reports its outcome; the AIError is null on success.
 */
public interface AILASRListener {
    void onInit(int errorCode, String recordId);

    void onUploadFileProcess(String audioFilePath, int process);

    void onUploadFileResult(String audioFilePath, String audioId, AIError error);

    void onTaskCreate(String audioId, String taskId, AIError error);

    void onTaskProcess(String taskId, int process, AIError error);

    void onTaskResult(String taskId, String results, AIError error);
}
