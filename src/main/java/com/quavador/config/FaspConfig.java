/*
 * Config that carries one resource path and serializes it under the key resBinPath.
 */
package com.quavador.config;

import org.json.JSONException;
import org.json.JSONObject;

public final class FaspConfig extends BaseConfig {

    /**
     * 资源路径
     */
    private String resBinPath;

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    /**
     * If put throws, the stack trace is printed and the object is still returned. An unset path
     * leaves the key out.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject config = new JSONObject();
        try {
            config.put("resBinPath", this.resBinPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public final String toString() {
        return "FaspConfig{" +
                "resBinPath='" + resBinPath + '\'' +
                '}';
    }
}
