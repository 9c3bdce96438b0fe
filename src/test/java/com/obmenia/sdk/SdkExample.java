/*
 * Runs three library jobs in one Robolectric run and prints what each gives back: the permission
 * flow, the pay status check, and an update download. Each step plays the parts the library leaves
 * to others: permission answers and dialog clicks, a local pay server stub, and byte counts on
 * Robolectric's download manager. The steps share singletons and static addresses, so they run one
 * after another in a fixed order.
 */
package com.obmenia.sdk;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obmenia.logreport.LogReportUtils;
import com.obmenia.sdk.net.status.BaseInfo;
import com.obmenia.sdk.permission.PermissionManager;
import com.obmenia.sdk.service.BeWorker;
import com.obmenia.sdk.service.DownLoadService;
import com.obmenia.sdk.utils.HttpUtils;
import com.obmenia.sdk.versionupdates.bean.DownLoadBean;
import com.obmenia.stubs.PayServerStub;
import com.u2020.sdk.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric plays Android, and this class the host and the calling game. It calls
 * the library as a game would and prints what each job gives back. It is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        permissions();
        payStatus();
        download();
    }

    private void permissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity host = shadowOf(activity);
        // Only READ_EXTERNAL_STORAGE is granted up front, so the manager still has permissions to
        // ask for.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        PermissionManager manager = PermissionManager.getDefault();
        manager.init(activity);
        System.out.println("permissions: all default granted? " + manager.isPermissionResultByGranted(activity));
        // Sends the first request. Each later request is read back as the shadow activity's last
        // requested permission.
        manager.isNeedrequestPermissons(activity);
        // Five rounds give one grant and four denials. PermissionManagerTest expects the fourth
        // denial's 确定 press to open the app settings instead of asking again.
        for (int answer = 0; answer < 5; answer++) {
            String asked = host.getLastRequestedPermission().requestedPermissions[0];
            System.out.println("permissions: requested " + asked);
            // The host grants WRITE_EXTERNAL_STORAGE and denies READ_PHONE_STATE; the player
            // presses 确定 on each dialog.
            boolean grant = asked.equals(WRITE_EXTERNAL_STORAGE);
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(asked);
            }
            // Request code 1 and one-entry arrays stand in for the activity's own callback. The
            // lambda is the PermissionListener that is told when every permission is granted.
            manager.onRequestPermissionsResult(new WeakReference<>(activity), 1, new String[]{asked},
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED},
                    () -> System.out.println("permissions: onAllPermissionGranted"));
            // Runs pending main-looper work, so the next request or the denial dialog is in place
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (!grant) {
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                System.out.println("permissions: dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                // Cleared before each click, so after the loop the next started activity is the
                // one the last 确定 opened.
                host.clearNextStartedActivities();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowActivity.IntentForResult settings = host.getNextStartedActivityForResult();
        System.out.println("permissions: opened " + settings.intent.getAction() + " " + settings.intent.getData());
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        // Returns from settings with READ_PHONE_STATE now granted. Nothing is missing, so the
        // listener line should print.
        manager.onActivityForResult(activity, settings.requestCode, Activity.RESULT_OK, null);
        System.out.println("permissions: all default granted? " + manager.isPermissionResultByGranted(activity));
    }

    private void payStatus() throws Exception {
        PayServerStub server = new PayServerStub();
        BaseInfo.gAppId = "example-app";
        // Both addresses are read when a request is built, so they are set before the worker makes
        // its first check.
        HttpUtils.payUrl = server.url("/pay");
        LogReportUtils.reportUrl = server.url("/report");
        BeWorker worker = new BeWorker("pay-check");
        worker.start();
        // Robolectric pauses the worker's looper. idle runs its queued work, and idleFor moves its
        // clock forward so delayed checks run.
        ShadowLooper looper = shadowOf(worker.getLooper());
        looper.idle();
        String orderId = "example-order-1";
        // Same call shape as BeWorkerTest: an int from the order id's hash, the order JSON, and 0.
        // The paymentChannel in the JSON is the one that appears in the report.
        worker.checkOrderResult(orderId.hashCode(), "{\"orderID\":\"" + orderId + "\",\"paymentChannel\":\"alipay\"}", 0);
        // Each turn runs the queued check, waits for the HTTP answer to come back on a pool
        // thread, then moves the clock forward one check interval. BeWorkerTest expects an unpaid
        // order to be queried twice and reported once, so the third turn should add nothing.
        for (int turn = 0; turn < 3; turn++) {
            looper.idle();
            Thread.sleep(500);
            looper.idleFor(Duration.ofMillis(BeWorker.LIMIT_CHECK_ORDER_UNIT_TIME));
        }
        // Gives a last request time to arrive before the stub's lists are printed.
        Thread.sleep(500);
        System.out.println("pay status: queries " + server.queries);
        System.out.println("pay status: reports " + server.reports);
        server.stop();
    }

    @Subscribe
    public void onDownLoad(DownLoadBean bean) {
        System.out.println("download: DownLoadBean " + bean.getUpdateProgress() + "% of " + bean.getDownloadType());
    }

    private void download() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        Intent intent = new Intent(app, DownLoadService.class)
                .putExtra("downloadTaskId", "http://127.0.0.1:8080/game.apk").putExtra("downloadTaskType", "apk");
        // create followed by startCommand starts the service the way Android would, with start id
        // 1.
        ServiceController<DownLoadService> service = Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The device's download service: the download's progress, moved on by hand.
        long id;
        // The query lists every download, and this run has enqueued only one, so the first row
        // gives its id.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        System.out.println("download: enqueued " + request.getUri());
        // A total of 1000 bytes makes the percentages easy to read: 400 gives 40 and 1000 gives
        // 100.
        request.setTotalSize(1000);
        for (long bytes : new long[]{400, 1000}) {
            request.setBytesSoFar(bytes);
            // Notifies a change on the download's own row, so an observer on the downloads URI
            // sees it. idle then delivers the progress message.
            app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // DownLoadServiceTest expects the service to stop itself once progress reaches 100.
        System.out.println("download: service stopped itself? " + shadowOf(service.get()).isStoppedBySelf());
        // Destroys the service and unsubscribes, so nothing from this run is left behind.
        service.destroy();
        EventBus.getDefault().unregister(this);
    }
}
