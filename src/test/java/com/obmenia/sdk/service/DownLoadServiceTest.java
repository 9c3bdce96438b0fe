/*
 * Checks the update download service on Robolectric. Starting it with a URL enqueues one download.
 * Progress changes on that download's row are posted on the EventBus as DownLoadBean percentages.
 * The service stops itself at 100 percent, or on the completion broadcast for its own download id.
 * The class subscribes on the EventBus to collect each bean, and moves the download along by
 * setting byte counts on Robolectric's download request.
 */
package com.obmenia.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obmenia.sdk.versionupdates.bean.DownLoadBean;
import com.u2020.sdk.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownLoadServiceTest {
    private static final String URL = "http://127.0.0.1:8080/game.apk";
    /**
     * Every bean posted while the class is registered, in arrival order.
     */
    private final List<DownLoadBean> received = new ArrayList<>();
    private Application app;
    private DownloadManager downloadManager;
    private ServiceController<DownLoadService> controller;

    @Subscribe
    public void onDownLoad(DownLoadBean bean) {
        received.add(bean);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Destroys the service that the test started.
        controller.destroy();
    }

    @Test
    public void postsProgressAndStopsAtHundred() {
        long id = start(new Intent(app, DownLoadService.class)
                .putExtra("downloadTaskId", URL).putExtra("downloadTaskType", "apk"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        assertEquals(Uri.parse(URL), request.getUri());
        // Nothing is posted before the first change notice.
        assertTrue(received.isEmpty());

        // With 1000 bytes in total and 400 so far, 400 * 100 / 1000 gives 40.
        request.setTotalSize(1000);
        request.setBytesSoFar(400);
        notifyDownloadsChanged(id);
        assertEquals(40, received.get(0).getUpdateProgress());
        assertEquals("apk", received.get(0).getDownloadType());
        // Below 100 the service keeps running.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        request.setBytesSoFar(1000);
        notifyDownloadsChanged(id);
        // 1000 of 1000 gives 100, and the service then stops itself.
        assertEquals(100, received.get(1).getUpdateProgress());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void completionBroadcastForItsDownloadStopsTheService() {
        long id = start(new Intent(app, DownLoadService.class).putExtra("downloadTaskId", URL));
        // A completion broadcast for another id, id + 1, must leave the service running.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void nullIntentStartsNoDownload() {
        // Android hands a restarted service a null Intent.
        controller = Robolectric.buildService(DownLoadService.class).create();
        // Called directly so that a null Intent can be passed in.
        controller.get().onStartCommand(null, 0, 1);
        // No download request reaches the download manager.
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
    }

    /** Starts the service as Android does and gives the id of the download it enqueued. */
    private long start(Intent intent) {
        // Uses start id 1, and idle runs the work queued on the main looper during the start.
        controller = Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Only this test's download is listed, so the first row gives its id.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    /** Signals a change as the download provider does, on the download's own row. */
    private void notifyDownloadsChanged(long id) {
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        // Delivers the observer's progress message, so received is up to date before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
