/*
 * Holds the persisted state of one file transfer as a LitePal record that can also be passed
 * around in Serializable form. The state is a local file name, the transferred and total byte
 * counts, the progress, the recorded and translated text, and a sync state.
 */
package com.caltadex.philips.vtr5103.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class DisPlusBean extends LitePalSupport implements Serializable {
    private String disName;//本地文件名
    /**
     * Both byte counts start at 0 and are changed only through their setters, so a new record
     * reports nothing transferred out of a total of 0.
     */
    private long fileSize = 0;//的传文件大小
    private long totalSize = 0;//的传文件总大小
    private float syncPro = 0;//同步进度
    private String recText = "";//录音
    private String tranText = "";//翻译文字
    /**
     * Defaults to -1, so a record that was never given a state reads as syncing.
     */
    private int syncState = -1;//同步状态1暂停，0继续，-1正在同步

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public String getDisName() {
        return disName;
    }

    public void setDisName(String disName) {
        this.disName = disName;
    }

    public String getRecText() {
        return recText;
    }

    public void setRecText(String recText) {
        this.recText = recText;
    }

    public String getTranText() {
        return tranText;
    }

    public void setTranText(String tranText) {
        this.tranText = tranText;
    }

    public float getSyncPro() {
        return syncPro;
    }

    public void setSyncPro(float syncPro) {
        this.syncPro = syncPro;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
