/*
 * Realtime recognition events: speech start and end, interim and final text, and errors with or
 * without an AIError.
 */
package com.caltadex.philips.vtr5103.asr;

import com.quavador.AIError;

public interface RealRecognitionCallback {

    void recognitionStart();

    void recognitionEnd();

    void recognitionTemResult(String result);

    void recognitionAllResult(String result);

    void recognitionError(AIError error);

    void recognitionError();
}
