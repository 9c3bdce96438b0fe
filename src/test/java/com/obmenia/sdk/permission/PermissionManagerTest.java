/*
 * Checks PermissionManager's request flow on a Robolectric activity. WRITE_EXTERNAL_STORAGE is
 * already granted, so READ_EXTERNAL_STORAGE and READ_PHONE_STATE are asked for one at a time. Each
 * test answers the last request by hand through onRequestPermissionsResult and runs the main
 * looper. It then checks the next request, the denial dialog, the settings screen, and how often
 * the listener reports that all are granted.
 */
package com.obmenia.sdk.permission;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private Activity activity;
    private PermissionManager manager;
    /**
     * Counts listener calls, so a test can tell one report apart from none or two.
     */
    private int allGranted;
    private final PermissionListener listener = () -> allGranted++;

    @Before
    public void setUp() {
        // getDefault returns a shared manager, so onDestroy is called before init on every test.
        PermissionManager.getDefault().onDestroy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        grant(WRITE_EXTERNAL_STORAGE);
        manager = PermissionManager.getDefault();
        manager.init(activity);
        // Setup fails unless something is missing. After setup the first request,
        // READ_EXTERNAL_STORAGE, has already been sent.
        assertTrue(manager.isNeedrequestPermissons(activity));
    }

    @Test
    public void asksForEachMissingPermissionInTurnThenReportsOnce() {
        assertEquals(READ_EXTERNAL_STORAGE, lastRequest());
        // The grant is made on the shadow application before the answer, so the platform state
        // matches the result that is passed in.
        grant(READ_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(READ_PHONE_STATE, lastRequest());
        assertEquals(0, allGranted);
        // One permission is still missing, so the manager does not count as all granted and the
        // listener has not run.
        assertFalse(manager.isPermissionResultByGranted(activity));

        grant(READ_PHONE_STATE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, allGranted);
        assertTrue(manager.isPermissionResultByGranted(activity));
    }

    @Test
    public void denialDialogAsksAgainThreeTimesThenOpensSettings() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // Each of three denials shows a dialog. Its 确定 closes the dialog and asks again for the
        // same permission. assertNotSame shows that a new request was made, not that the old one
        // was read again.
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = deny();
            ShadowActivity.PermissionsRequest denied = shadowActivity.getLastRequestedPermission();
            assertEquals("权限设置", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("读取储存卡权限"));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(dialog.isShowing());
            assertNotSame(denied, shadowActivity.getLastRequestedPermission());
            assertEquals(READ_EXTERNAL_STORAGE, lastRequest());
        }
        // Cleared so that the settings intent below is the only activity started.
        shadowActivity.clearNextStartedActivities();

        // A fourth denial's 确定 opens the app details settings for a result instead of asking
        // again.
        deny().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(PermissionManager.PERMISSIONREQUEST, settings.requestCode);

        // Back from settings with one still missing: the next one is asked for.
        grant(READ_EXTERNAL_STORAGE);
        // The request code must be PERMISSIONREQUEST, the code the settings screen was opened
        // with.
        manager.onActivityForResult(activity, PermissionManager.PERMISSIONREQUEST, Activity.RESULT_OK, null);
        assertEquals(READ_PHONE_STATE, lastRequest());
        assertEquals(0, allGranted);

        grant(READ_PHONE_STATE);
        manager.onActivityForResult(activity, PermissionManager.PERMISSIONREQUEST, Activity.RESULT_OK, null);
        // Nothing is missing after the second return, so the listener fires exactly once.
        assertEquals(1, allGranted);
    }

    @Test
    public void leftButtonFinishesTheActivity() {
        // The negative, left button closes the dialog and finishes the activity without calling
        // the listener.
        AlertDialog dialog = deny();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(0, allGranted);
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private String lastRequest() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    private void answer(int result) {
        // Answers the current request with the given result, then runs the main looper so the
        // manager's reaction can be seen.
        manager.onRequestPermissionsResult(new WeakReference<>(activity), 1,
                new String[]{lastRequest()}, new int[]{result}, listener);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog deny() {
        answer(PackageManager.PERMISSION_DENIED);
        // getLatestDialog gives the most recently shown dialog, which is the one this denial
        // opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
