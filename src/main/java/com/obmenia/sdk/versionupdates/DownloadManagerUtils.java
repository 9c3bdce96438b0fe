package com.obmenia.sdk.versionupdates;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obmenia.sdk.versionupdates.bean.DownLoadBean;

/**
 * Downloads through Android's DownloadManager and reads the download's progress.
 */
public class DownloadManagerUtils {
    private static DownloadManagerUtils instance;
    private DownloadManager downloadManager;
    private Context context;
    private BroadcastReceiver receiver;
    private long downloadId = -1;
    private String downloadType;

    public static synchronized DownloadManagerUtils getInstance() {
        if (instance == null) {
            instance = new DownloadManagerUtils();
        }
        return instance;
    }

    /**
     * Enqueues the URL, saved in the app's external files folder, and tells the listener when it
     * is enqueued and when DownloadManager reports it complete.
     */
    public void startDown(Context context, String url, String type, final DownloadListener listener) {
        // A second start replaces the first download's receiver rather than leaving it registered.
        unregisterReceiver();
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        downloadId = downloadManager.enqueue(request);
        downloadType = type;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                    listener.onDownloadFinish();
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion broadcast comes from the system's download process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
        listener.onDownloadProgress();
    }

    /**
     * @return the download's percent done, or null when there is no download or no size yet
     */
    public DownLoadBean getDownloadPercentPojo() {
        if (downloadManager == null) {
            return null;
        }
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            return total > 0 ? new DownLoadBean((int) (soFar * 100 / total), downloadType) : null;
        } finally {
            cursor.close();
        }
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public interface DownloadListener {
        void onDownloadFinish();

        void onDownloadProgress();
    }
}
