/*
 * Service that starts a download through DownloadManagerUtils and relays its progress. Each start
 * registers a content observer whose changes message downLoadHandler on the main thread. The
 * handler reads the current progress, posts it on the EventBus and finishes when it reaches 100.
 * Finishing, from either the handler or the listener's callback, tells the observer, unregisters
 * it and stops the service.
 */
package com.obmenia.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.obmenia.sdk.versionupdates.DownloadChangeObserver;
import com.obmenia.sdk.versionupdates.DownloadManagerUtils;
import com.obmenia.sdk.versionupdates.bean.DownLoadBean;
import com.u2020.sdk.eventbus.EventBus;

/**
 * 下载服务
 */
public class DownLoadService extends Service {
    private String downloadUrl;
    private String downloadType;

    private DownloadChangeObserver downloadObserver;

    /**
     * Runs on the main thread. The download observer sends MSG_DOWNLOAD_PROGRESS whenever the
     * downloads table changes.
     */
    public Handler downLoadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DownloadChangeObserver.MSG_DOWNLOAD_PROGRESS) {
                // Progress is read fresh from DownloadManagerUtils on each change; the message
                // itself carries no progress.
                DownLoadBean downloadPercentPojo = DownloadManagerUtils.getInstance().getDownloadPercentPojo();
                if (downloadPercentPojo != null) {
                    EventBus.getDefault().post(downloadPercentPojo);
                    // Reaching 100 can finish the service here as well as through the listener. A
                    // second finish finds the observer already null, so it only calls stopSelf
                    // again.
                    if (downloadPercentPojo.getUpdateProgress() == 100) {
                        onDownloadFinish();

                    }
                }
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The default return value of onStartCommand lets the system restart the service with a
        // null intent, and such a restart does nothing here.
        if (intent != null) {
            initDownloadChangeObserver();
            // The downloadTaskId extra is kept in downloadUrl and passed to startDown as its URL
            // argument.
            downloadUrl = intent.getStringExtra("downloadTaskId");
            downloadType = intent.getStringExtra("downloadTaskType");

            DownloadManagerUtils.getInstance().startDown(this, downloadUrl, downloadType, new DownloadManagerUtils.DownloadListener() {
                @Override
                public void onDownloadFinish() {
                    DownLoadService.this.onDownloadFinish();
                }

                @Override
                public void onDownloadProgress() {
                    if (downloadObserver != null) {
                        // The observer exists only between a start and the finish, so progress
                        // callbacks after finishing are ignored.
                        downloadObserver.startDownloadProgress();
                    }
                }
            });

        }

        return super.onStartCommand(intent, flags, startId);
    }


    private void onDownloadFinish() {
        if (downloadObserver != null) {
            downloadObserver.onDownloadFinish();
        }
        // Unregistering before stopSelf keeps further table changes from reaching the handler.
        unregisterContentObserver();
        this.stopSelf();
    }

    private void unregisterContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
            // Nulling the field makes a repeat call do nothing.
            downloadObserver = null;
        }

    }

    private void initDownloadChangeObserver() {
        // A second start replaces the earlier observer, so that one is released first.
        unregisterContentObserver();
        downloadObserver = new DownloadChangeObserver(downLoadHandler);
        if (downloadObserver != null) {
            // Watches DownloadManager's own download rows, which signal changes on their own
            // descendant URIs.
            getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterContentObserver();
        // Also covers a stop that never reached 100: the observer is released if still set, and
        // the download receiver is unregistered.
        DownloadManagerUtils.getInstance().unregisterReceiver();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
