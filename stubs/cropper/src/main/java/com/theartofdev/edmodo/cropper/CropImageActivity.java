// Stands in for the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper),
// which the package registry does not serve. Only the members the app calls are here.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dd.catablackcardriver.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick an image (ACTION_GET_CONTENT), crops it to a centred square when the
 * request fixes the aspect ratio, saves it as a JPEG in the cache directory and shows it. The
 * done button returns its Uri; Back or a cancelled pick returns RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    private static final String STATE_RESULT_URI = "state_result_uri";
    // Larger images are decoded at a reduced size so the bitmap fits in memory.
    private static final int MAX_DECODE_SIZE = 2048;

    private ImageView mIvPreview;
    private Button mBtnDone;
    private Uri mResultUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        mIvPreview = findViewById(R.id.iv_crop_preview);
        mBtnDone = findViewById(R.id.btn_crop_done);
        mBtnDone.setEnabled(false);
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        if (savedInstanceState != null) {
            mResultUri = savedInstanceState.getParcelable(STATE_RESULT_URI);
            if (mResultUri != null) {
                mIvPreview.setImageURI(mResultUri);
                mBtnDone.setEnabled(true);
            }
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            cancel();
            return;
        }
        Bitmap picked = decode(data.getData());
        if (picked == null) {
            cancel();
            return;
        }
        // Unlike the library's CropImageActivity, which shows a crop window the user can move and
        // resize, this stub takes no input on the crop: with a fixed aspect ratio it always keeps
        // the centred square, and otherwise it keeps the whole picked image.
        Bitmap cropped = getIntent().getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false)
                ? cropCenterSquare(picked) : picked;
        try {
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            mResultUri = Uri.fromFile(file);
            mIvPreview.setImageBitmap(cropped);
            mBtnDone.setEnabled(true);
        } catch (IOException e) {
            e.printStackTrace();
            cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_RESULT_URI, mResultUri);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private void returnResult() {
        if (mResultUri == null) {
            cancel();
            return;
        }
        Intent result = new Intent();
        // The library puts a parcelable CropImage.ActivityResult under this extra, holding the
        // original and cropped Uris, the crop rectangle and more. This stub puts only the cropped
        // file's Uri, which CropImage.getActivityResult here wraps.
        result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, mResultUri);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Decodes the picked image, halving its size until both sides are at most MAX_DECODE_SIZE.
     * Null when the content cannot be read or is not an image.
     */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            int sampleSize = 1;
            while (bounds.outWidth / sampleSize > MAX_DECODE_SIZE || bounds.outHeight / sampleSize > MAX_DECODE_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap cropCenterSquare(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int side = Math.min(width, height);
        if (width == height) {
            return source;
        }
        return Bitmap.createBitmap(source, (width - side) / 2, (height - side) / 2, side, side);
    }
}
