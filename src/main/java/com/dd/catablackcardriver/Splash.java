/*
 * Shows the splash screen and decides when to move on, based on fine-location permission. On each
 * resume it checks the permission. If the permission is missing it asks through the base class
 * prompt under REQUEST_GPS; if granted it opens SignIn and finishes. The result callback handles
 * the user's answer for that code. A grant closes the prompt dialog, clears
 * mIsPermissionDialogShowing (state shared with BaseClass) and opens SignIn; a refusal shows the
 * deny prompt.
 */
package com.dd.catablackcardriver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dd.catablackcardriver.utility.Permissions;

public class Splash extends BaseClass {

    /**
     * Request code passed to the prompt and matched in onRequestPermissionsResult; results for any
     * other code are ignored here.
     */
    private static final int REQUEST_GPS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_GPS) {

            // An empty grantResults array counts as a refusal, and only the first result is
            // checked.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionPromptDialog.dismiss();
                mIsPermissionDialogShowing = false;
                startActivity(new Intent(Splash.this, SignIn.class));
                finish();
            }
            else {
                // Both outcomes of the rationale check lead to the same deny prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDenyPrompt();
                }
                else {
                    showDenyPrompt();
                }
            }
        }
    }

    @Override
    public void showPermissionPrompt(Activity activity, int requestCode) {
        super.showPermissionPrompt(activity, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, not just on create, so it is repeated after the user
        // comes back from the permission dialog or from settings. A grant already handled in
        // onRequestPermissionsResult has started SignIn and is finishing this screen.
        if(!Permissions.isLocationPermissionAllowed(Splash.this)) {
            showPermissionPrompt(Splash.this, REQUEST_GPS);
        }
        else if (!isFinishing()) {
            startActivity(new Intent(Splash.this, SignIn.class));
            finish();
        }
    }

    /**
     * Passes this activity to the base class version, so callers need no argument.
     */
    public void showDenyPrompt() {
        super.showDenyPrompt(Splash.this);
    }

    /**
     * Left empty because this screen sets up no action bar.
     */
    @Override
    public void setActionBar() {

    }

    /**
     * Left empty because this screen hosts no fragment.
     */
    @Override
    public void setFragmentView() {

    }
}
