// Stands in for the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper),
// which the package registry does not serve. Only the members the app calls are here.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Entry point: CropImage.activity() builds the request that opens CropImageActivity, and
 * getActivityResult reads what it returns.
 */
public final class CropImage {

    /**
     * Request code used when the crop activity is started for a result.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /**
     * Extra of the result Intent that holds the cropped image's Uri.
     */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    /**
     * Extra of the request Intent: true crops the picked image to a centred square.
     */
    public static final String CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";

    private CropImage() {
    }

    /**
     * Starts a pick-then-crop request.
     */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The result carried by the crop activity's Intent, or null when there is no Intent (for
     * example when the user cancelled).
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
        return new ActivityResult(uri);
    }

    public static final class ActivityBuilder {

        private boolean mFixAspectRatio;

        private ActivityBuilder() {
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio);
            return intent;
        }

        /**
         * Starts CropImageActivity from the fragment, so the result reaches the fragment's
         * onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        @SuppressWarnings("deprecation")
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        /**
         * The saved cropped image (a file Uri), or null if none was returned.
         */
        public Uri getUri() {
            return mUri;
        }
    }
}
