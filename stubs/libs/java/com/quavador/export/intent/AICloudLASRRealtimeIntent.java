package com.quavador.export.intent;

/**
 * Replacement for the speech SDK's real-time transcription settings (the SDK is not served). The
 * stand-in engine is always fed by the app (custom feed); the settings are kept as given.
 */
public class AICloudLASRRealtimeIntent {

    public enum PCM_ENCODE_TYPE {
        WAV, OGG, MP3
    }

    private boolean useTxtSmooth;
    private boolean useTProcess;
    private boolean useSensitiveWdsNorm;
    private String res;
    private String[] forwardAddresses;
    private PCM_ENCODE_TYPE audioType = PCM_ENCODE_TYPE.WAV;
    private boolean useCustomFeed;
    private String server;

    public void setUseTxtSmooth(boolean useTxtSmooth) {
        this.useTxtSmooth = useTxtSmooth;
    }

    public void setUseTProcess(boolean useTProcess) {
        this.useTProcess = useTProcess;
    }

    public void setUseSensitiveWdsNorm(boolean useSensitiveWdsNorm) {
        this.useSensitiveWdsNorm = useSensitiveWdsNorm;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public void setForwardAddresses(String[] forwardAddresses) {
        this.forwardAddresses = forwardAddresses;
    }

    public void setAudioType(PCM_ENCODE_TYPE audioType) {
        this.audioType = audioType;
    }

    public void setUseCustomFeed(boolean useCustomFeed) {
        this.useCustomFeed = useCustomFeed;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
