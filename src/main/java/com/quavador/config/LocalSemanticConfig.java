/*
 * Config for the semantic module: an on/off flag plus three base directories that toJson expands
 * into concrete file locations. Each path setter rejects null or empty input by logging an error
 * and keeping the earlier value, so a bad call never clears a path already set.
 */
package com.quavador.config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalSemanticConfig extends BaseConfig {

    /**
     * 是否开启语义, 默认关闭
     */
    private boolean semanticEnabled = false;

    public final boolean isSemanticEnabled() {
        return semanticEnabled;
    }

    public final void setSemanticEnabled(boolean semanticEnabled) {
        this.semanticEnabled = semanticEnabled;
    }

    /**
     * 资源文件路径
     */
    private String resPath;

    public final void setResPath(String resPath) {
        if (TextUtils.isEmpty(resPath)) {
            com.quavador.common.LogUtil.e("SemanticConfig", "Invalid ebnfFile");
        } else {
            this.resPath = resPath;
        }
    }

    /**
     * lua 文件路径
     */
    private String luaPath;

    public final void setLuaPath(String luaPath) {
        if (TextUtils.isEmpty(luaPath)) {
            com.quavador.common.LogUtil.e("SemanticConfig", "Invalid luaFile");
        } else {
            this.luaPath = luaPath;
        }
    }

    /**
     * lexicon vocabs 路径
     */
    private String vocabPath;

    public final void setVocabPath(String vocabPath) {
        if (TextUtils.isEmpty(vocabPath)) {
            com.quavador.common.LogUtil.e("SemanticConfig", "Invalid vocabFile");
        } else {
            this.vocabPath = vocabPath;
        }
    }

    /**
     * Only non-empty paths are written, each with a fixed suffix. For a luaPath x the value is the
     * comma-joined list x/semantic.lub,x/res.lub,x/core.lub. A resPath x gives x/semantic, and a
     * vocabPath x gives x/semantic/lex/vocabs. semanticEnabled is not written.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject config = new JSONObject();
        try {
            if (!TextUtils.isEmpty(resPath)) {
                config.put("resPath", resPath + "/semantic");
            }
            if (!TextUtils.isEmpty(luaPath)) {
                config.put("luaPath", luaPath + "/semantic.lub,"
                        + luaPath + "/res.lub," + luaPath + "/core.lub");
            }
            if (!TextUtils.isEmpty(vocabPath)) {
                config.put("vocabPath", vocabPath + "/semantic/lex/vocabs");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public final String toString() {
        return "LocalSemanticConfig{" +
                "resPath='" + resPath + '\'' +
                ", luaPath='" + luaPath + '\'' +
                ", vocabPath='" + vocabPath + '\'' +
                '}';
    }

    /**
     * Goes through BaseConfig.copy, whose Object.clone result keeps the runtime class, so the cast
     * holds. Fields are copied shallowly.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (LocalSemanticConfig) super.copy();
    }
}
