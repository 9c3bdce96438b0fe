/*
 * Turns each content change it observes into one empty progress message on its handler, and
 * onDownloadFinish drops any such messages still queued, so the handler's owner reads progress on
 * the handler's thread.
 */
package com.obmenia.sdk.versionupdates;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Sends its handler message what 1 whenever the downloads table changes.
 */
public class DownloadChangeObserver extends ContentObserver {
    public static final int MSG_DOWNLOAD_PROGRESS = 1;
    private final Handler handler;

    public DownloadChangeObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so each change notice queues one more message.
        startDownloadProgress();
    }

    public void startDownloadProgress() {
        handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
    }

    public void onDownloadFinish() {
        // Messages removed here are never delivered, even if they were queued before the download
        // ended.
        handler.removeMessages(MSG_DOWNLOAD_PROGRESS);
    }
}
