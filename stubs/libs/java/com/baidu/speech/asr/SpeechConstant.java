package com.baidu.speech.asr;

/**
 * Replacement for the Baidu speech SDK's names (the SDK is not served): the commands and events the
 * app's MyRecognizer uses.
 */
public final class SpeechConstant {

    public static final String ASR_START = "asr.start";
    public static final String ASR_STOP = "asr.stop";
    public static final String ASR_CANCEL = "asr.cancel";

    public static final String CALLBACK_EVENT_ASR_READY = "asr.ready";
    public static final String CALLBACK_EVENT_ASR_BEGIN = "asr.begin";
    public static final String CALLBACK_EVENT_ASR_END = "asr.end";
    /** Params: {"results_recognition":[text],"result_type":"partial_result"|"final_result","best_result":text}. */
    public static final String CALLBACK_EVENT_ASR_PARTIAL = "asr.partial";
    /** Params: {"error":code,"sub_error":code,"desc":text}; error 0 is a normal end. */
    public static final String CALLBACK_EVENT_ASR_FINISH = "asr.finish";
    public static final String CALLBACK_EVENT_ASR_LONG_SPEECH = "asr.long-speech.finish";
    public static final String CALLBACK_EVENT_ASR_EXIT = "asr.exit";

    /** Where the audio comes from: a file path, or "#pkg.Class.method()" naming a static method returning an InputStream. */
    public static final String IN_FILE = "infile";

    private SpeechConstant() {
    }
}
