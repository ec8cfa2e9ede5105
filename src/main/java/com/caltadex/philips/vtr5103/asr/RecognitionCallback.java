/*
 * Realtime recognition events, with one error method that carries no error details.
 */
package com.caltadex.philips.vtr5103.asr;

public interface RecognitionCallback {

    void recognitionStart();

    void recognitionEnd();

    void recognitionTemResult(String result);

    void recognitionAllResult(String result);

    void recognitionError();
}
