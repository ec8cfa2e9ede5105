/*
 * Receives the progress and outcome of a recorded-file transcription: start and end, errors,
 * upload and recognition percentages, and the joined text with its timed rows.
 */
package com.caltadex.philips.vtr5103.asr;

import com.quavador.AIError;
import com.caltadex.philips.vtr5103.bean.Lyrics;

import java.util.ArrayList;

public interface AudioRecognitionCallback {

    void recognitionStart();

    void recognitionEnd();

    void recognitionError(AIError code);

    void recognitionProcess(int process);

    void uploadFileProcess(int process);

    void recognitionResult(String result, ArrayList<Lyrics> lyricsList);
}
