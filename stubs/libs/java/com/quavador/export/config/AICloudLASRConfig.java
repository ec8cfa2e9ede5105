package com.quavador.export.config;

/**
 * Replacement for the speech SDK's file transcription settings (the SDK is not served): the audio
 * type of an upload and the task built on it.
 */
public class AICloudLASRConfig {

    public static class AudioParam {
        private final String audioType;

        public AudioParam(String audioType) {
            this.audioType = audioType;
        }
    }

    public static class TaskParam {
        private final AudioParam audioParam;
        private final int fileLength;
        private int speakerNumber;


        public TaskParam(AudioParam audioParam, int fileLength) {
            this.audioParam = audioParam;
            this.fileLength = fileLength;
        }

        /** 0: no speaker split; n > 1: split the text among n speakers. */
        public TaskParam setSpeakerNumber(int speakerNumber) {
            this.speakerNumber = speakerNumber;
            return this;
        }

        public int getSpeakerNumber() {
            return speakerNumber;
        }
    }
}
