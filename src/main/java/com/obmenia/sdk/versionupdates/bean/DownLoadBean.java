/*
 * Immutable value that pairs a download's percent done with the type string of the download it
 * belongs to, so a subscriber can tell downloads apart.
 */
package com.obmenia.sdk.versionupdates.bean;

/**
 * A download's progress, posted on the EventBus.
 */
public class DownLoadBean {
    private final int updateProgress;
    private final String downloadType;

    public DownLoadBean(int updateProgress, String downloadType) {
        this.updateProgress = updateProgress;
        this.downloadType = downloadType;
    }

    /**
     * Percent done, 0 to 100.
     */
    public int getUpdateProgress() {
        return updateProgress;
    }

    public String getDownloadType() {
        return downloadType;
    }
}
