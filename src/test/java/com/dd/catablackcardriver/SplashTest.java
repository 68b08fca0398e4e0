/*
 * Tests the Splash activity's location-permission flow with Robolectric. Building the activity
 * shows a prompt dialog, and its OK button makes a permission request that Robolectric only
 * records, so each test reads that request back and feeds a result into onRequestPermissionsResult
 * by hand. A grant starts SignIn and finishes Splash. A denial shows a second dialog whose
 * Settings button opens the app's details page, and returning from there without the permission
 * shows the prompt again.
 */
package com.dd.catablackcardriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.dd.catablackcardriver.support.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTest {

    @Test
    public void grantingLocationOpensSignIn() {
        // setup() takes the activity through create, start and resume, so the prompt is already on
        // screen when the first assertion runs.
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        // The prompt explains the request; OK asks the system for the permission.
        assertTrue(splash.mPermissionPromptDialog.isShowing());
        splash.mPermissionPromptDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity shadow = shadowOf(splash);
        // The shadow keeps the last requested permissions and request code; the test needs both to
        // deliver a matching result below.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The user grants it.
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        // The result array needs one PERMISSION_GRANTED entry for each requested permission, in
        // the same order as requestedPermissions.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        Intent next = shadow.getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The resume that follows the system dialog starts no second SignIn.
        shadow.clearNextStartedActivities();
        // Pausing and resuming stands in for the system dialog closing; the null check below shows
        // the resume path does not launch SignIn a second time.
        controller.pause().resume();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void afterSettingsWithLocationDeniedThePromptComesBack() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        splash.mPermissionPromptDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Every requested permission is reported as denied, which makes Splash show its deny
        // prompt.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();
        // Clearing the recorded intents makes sure the intent read after the Settings click is the
        // settings one.
        shadowOf(splash).clearNextStartedActivities();

        // The deny prompt's Settings button opens the app's settings; the driver comes back without allowing.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // Coming back from settings without the permission brings the prompt back, and the
        // activity must not be finishing.
        controller.pause().resume();
        idle();
        assertTrue(splash.mPermissionPromptDialog.isShowing());
        assertFalse(splash.isFinishing());
    }
}
