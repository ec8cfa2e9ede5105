/*
 * Holds the settings shared by the config classes: an enabled flag (true by default), a resource
 * directory and path list, extra string parameters, a verbose flag and a priority. Subclasses add
 * their own fields and override toJson, which here yields an empty object. Copies are made through
 * copy, and clone also routes to it.
 */
package com.quavador.config;

import android.content.Context;

import com.quavador.lite.GlobalConfig;

import java.util.Map;

import org.json.JSONObject;

public class BaseConfig implements Cloneable {
    private boolean enabled = true;
    private String resDir;

    /**
     * 保存资源文件列表
     */
    private String[] resPaths;

    public final String getResDir() {
        return resDir;
    }

    public final void setResDir(String defaultResDir) {
        this.resDir = defaultResDir;
    }

    /**
     * 保存额外参数
     */
    private Map<String, String> extraParams;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The context is not stored in the config; each call asks GlobalConfig for it.
     */
    public Context getContext() {
        return GlobalConfig.getContext();
    }

    public final void setResPaths(String[] resPaths) {
        this.resPaths = resPaths;
    }

    public final String[] getResPaths() {
        return resPaths;
    }

    public final void setExtraParams(Map<String, String> params) {
        extraParams = params;
    }

    public final Map<String, String> getExtraParams() {
        return extraParams;
    }

    private boolean verbose = false;

    public final void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * This is a shallow field copy, so the copy shares the same resPaths array and extraParams map
     * with the original. The result has the runtime subclass type, not just BaseConfig.
     */
    public BaseConfig copy() throws CloneNotSupportedException {
        return (BaseConfig) super.clone();
    }

    public JSONObject toJson() {
        return new JSONObject();
    }

    /**
     * 优先级, 默认 -1
     */
    private int priority = -1;

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }
}
