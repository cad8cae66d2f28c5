/*
 * Drives the Permission activity by calling onRequestPermissionsResult and receiveResult by hand.
 * Between those calls, the grants and the overlay setting are changed as the system would change
 * them. Each test checks which of three ends the screen reaches: it finishes, it stays waiting, or
 * the process is killed, which appEnded reads through ShadowProcess.
 */
package com.ralneren.AlligatorLow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The Permission screen, driven through the callbacks that Android calls. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs the lifecycle through resume, where the screen checks what is held and makes its
     * first request.
     */
    private Permission open() {
        return Robolectric.buildActivity(Permission.class).setup().get();
    }

    private static boolean appEnded() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void asksForThePhoneThenForOverlaysAndFinishesWhenTheyAreAllowed() {
        Permission permission = open();
        // The request uses code 1 and asks only for READ_PHONE_STATE.
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PHONE, request.requestedPermissions);

        // The grant is set on the application before the callback, so the application's state and
        // the result passed in agree.
        shadowOf(app).grantPermissions(PHONE);
        permission.onRequestPermissionsResult(1, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult overlay = shadowOf(permission).getNextStartedActivityForResult();
        // Once the phone permission is allowed, the overlay settings screen is opened for a
        // result, with code 5469 and this package's URI, and the screen keeps waiting.
        assertEquals(5469, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:com.ralneren.AlligatorLow", overlay.intent.getDataString());
        assertFalse(permission.isFinishing());

        // The result arrives after the overlay is allowed, so the screen shows its success toast
        // and finishes without ending the app.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertEquals("화면오버레이 권한을 허용하였습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(permission.isFinishing());
        assertFalse(appEnded());
    }

    @Test
    public void bothHeldFinishesAtOnceAndARefusedOverlayEndsTheApp() {
        shadowOf(app).grantPermissions(PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        // With both held from the start, setup alone finishes the screen.
        assertTrue(open().isFinishing());

        ShadowSettings.setCanDrawOverlays(false);
        Permission permission = open();
        ShadowActivity.IntentForResult overlay = shadowOf(permission).getNextStartedActivityForResult();
        assertEquals(5469, overlay.requestCode);
        // RESULT_CANCELED with the overlay still refused shows a toast and kills the process.
        shadowOf(permission).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("화면오버레이 권한을 허용하지 않아 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(appEnded());
    }

    @Test
    public void refusedPhoneShowsADialogThatOpensTheAppSettingsOrEndsTheApp() {
        Permission permission = open();
        // A denial opens an AlertDialog whose positive button leads to this app's details
        // settings.
        permission.onRequestPermissionsResult(1, PHONE, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("권한설정", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clears intents started earlier, so that getNextStartedActivity returns the one the
        // button causes.
        shadowOf(permission).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(permission).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ralneren.AlligatorLow", settings.getDataString());
        assertFalse(appEnded());

        // An empty result counts as refused too.
        permission.onRequestPermissionsResult(1, PHONE, new int[0]);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's negative button ends the app.
        assertEquals("취소", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(appEnded());
    }

    @Test
    public void completeButtonFinishesOnlyWhenBothAreHeldAndBackEndsTheApp() {
        Permission permission = open();
        shadowOf(app).grantPermissions(PHONE);
        // Only the phone permission is held, so the complete button shows a toast and keeps the
        // screen open.
        permission.findViewById(R.id.complete).performClick();
        assertEquals("권한을 허용해주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(permission.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        permission.findViewById(R.id.complete).performClick();
        assertTrue(permission.isFinishing());

        // Back on a fresh screen kills the process, not just the activity.
        open().onBackPressed();
        assertTrue(appEnded());
    }
}
