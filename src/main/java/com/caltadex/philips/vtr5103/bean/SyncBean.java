/*
 * Describes one recording file in the sync list. It records where the audio, JSON and converted
 * result live, display details such as creation time and duration, and the transcript both as
 * plain text and as timed Lyrics. A set of flags tracks selection, waiting, syncing, pause and
 * decode progress. The setters apply no checks, so callers must keep those flags consistent with
 * each other. The disBean field links the entry to the persisted DisPlusBean transfer record.
 */
package com.caltadex.philips.vtr5103.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncBean implements Serializable {
    /**
     * Defaults to false; the one-argument constructor exists only to set it.
     */
    private boolean isNone = false;
    private String fileName;//文件名称
    private String filePath;//文件地址
    /**
     * jsonPath and content start as empty strings, so they can be read without a null check.
     * fileName, filePath, resultPath, lyricsList and the other string fields start as null.
     */
    private String jsonPath = "";//json地址
    private String city;//设备SN
    private String fileCreateTime;//文件创建时间
    private String fileLongTime;//文件时长

    private ArrayList<Lyrics> lyricsList;

    private String content = "";//翻译文本

    private boolean isTransfer = false;//是否处于的传状态
    private boolean isCheck = false;//是否选择为同步状态
    private boolean isSync = false;//是否可以进入同步状态
    private boolean syncing = false;//正在同步
    private boolean waiting = false;//等待同步
    private boolean isDisPause = false;//同步异常
    private boolean isDecode = false;//已经解码完成
    private String resultPath;//转换后的文件
    private String mcuName;//MCU名称
    /**
     * Null until setDisBean is called. The reference is stored as given, so a change made through
     * either holder is seen by both.
     */
    private DisPlusBean disBean = null;


    /**
     * Leaves every field at its declared default.
     */
    public SyncBean(){

    }

    public SyncBean(boolean isNone) {
        this.isNone = isNone;
    }


    public boolean isNone() {
        return isNone;
    }

    public void setNone(boolean none) {
        isNone = none;
    }

    public ArrayList<Lyrics> getLyricsList() {
        return lyricsList;
    }

    /**
     * Stores the caller's list itself, so later edits to that list show through getLyricsList.
     */
    public void setLyricsList(ArrayList<Lyrics> mList) {
        this.lyricsList = mList;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileCreateTime() {
        return fileCreateTime;
    }

    public void setFileCreateTime(String fileCreateTime) {
        this.fileCreateTime = fileCreateTime;
    }

    public String getFileLongTime() {
        return fileLongTime;
    }

    public void setFileLongTime(String fileLongTime) {
        this.fileLongTime = fileLongTime;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isTransfer() {
        return isTransfer;
    }

    public void setTransfer(boolean transfer) {
        isTransfer = transfer;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public boolean isDisPause() {
        return isDisPause;
    }

    public void setDisPause(boolean disPause) {
        isDisPause = disPause;
    }


    public String getMcuName() {
        return mcuName;
    }

    public void setMcuName(String mcuName) {
        this.mcuName = mcuName;
    }

    public DisPlusBean getDisBean() {
        return disBean;
    }

    public void setDisBean(DisPlusBean disBean) {
        this.disBean = disBean;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public boolean isDecode() {
        return isDecode;
    }

    public void setDecode(boolean decode) {
        isDecode = decode;
    }
}
