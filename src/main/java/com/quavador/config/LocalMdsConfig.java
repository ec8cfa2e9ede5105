/*
 * Config holding a resource path and a channel count, both written out by toJson.
 */
package com.quavador.config;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalMdsConfig extends BaseConfig {
    private String resBinPath;

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    /**
     * Stays 0 unless set; no range check is done here.
     */
    private int channels; //通道数
    public final int getChannels() {
        return channels;
    }
    public final void setChannels(int channels) {
        this.channels = channels;
    }

    /**
     * Channels is always present, even at 0, while a null path leaves its key out. A JSONException
     * is printed and the partly filled object is returned.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject config = new JSONObject();
        try {
            config.put("resBinPath", this.resBinPath);
            config.put("channels", this.channels);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public final String toString() {
        return "LocalMdsConfig{" +
                "resBinPath='" + resBinPath + '\'' +
                ", channels=" + channels +
                '}';
    }
}
