/*
 * Tests the driver's My profile screen. It covers filling the form from GetDriverInfo, editing and
 * saving through EditDriverprofile, sending a cropped photo and picking a country from a dialog.
 * It also covers refused input, server errors and replies that arrive after the screen was left.
 * The first four tests begin with openProfile, which waits until the form is filled. save() clicks
 * Save with a success reply ready and returns the fields that went out.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.model.UserModel;
import com.dd.catablackcardriver.support.AppTest;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ProfileTest extends AppTest {

    /**
     * The country code comes without a plus sign and is shown and sent as "+44".
     */
    private static final String PROFILE = "{\"Status\":\"Success\",\"FirstName\":\"Dana\",\"LastName\":\"Reyes\","
            + "\"Email\":\"dana@example.com\",\"Phone\":\"5551234567\",\"CompanyName\":\"Cata\",\"CountryCode\":\"44\",\"Photo\":\"uploads/7.jpg\"}";

    /** Opens My profile as the drawer does and waits until GetDriverInfo has filled the form. */
    private void openProfile() {
        on("GetDriverInfo", PROFILE);
        activity = startMain();
        activity.replaceFragment(new MyProfile(), false);
        idle();
        // Waiting on the first name ensures the reply has been applied before any assertion reads
        // the form.
        waitFor(() -> text(R.id.firstName).equals("Dana"));
    }

    /**
     * Sets the text directly, without focus or key events.
     */
    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private Map<String, String> save() {
        // A success reply is set up on every call, so each save() succeeds. Tests that need a
        // failure click Save themselves.
        on("EditDriverprofile", "{\"Status\":\"Success\"}");
        view(R.id.save).performClick();
        return sent("EditDriverprofile");
    }

    @Test
    public void profileIsFilledEditedAndSaved() {
        openProfile();
        assertEquals("Dana Reyes", text(R.id.tvProfileName));
        assertEquals("dana@example.com", text(R.id.email));
        assertEquals("Cata", text(R.id.company));
        assertEquals("+44", text(R.id.countrycode));
        assertEquals(View.VISIBLE, view(R.id.mainview).getVisibility());

        type(R.id.firstName, "Dina");
        type(R.id.email, "dina@example.com");
        type(R.id.company, "Cata Cars");
        Map<String, String> fields = save();
        // driverId is not taken from the PROFILE reply or the form.
        assertEquals("7", fields.get("driverId"));
        assertEquals("Dina", fields.get("firstName"));
        assertEquals("Reyes", fields.get("lastName"));
        assertEquals("dina@example.com", fields.get("email"));
        // Fields left untouched are sent as they were loaded.
        assertEquals("5551234567", fields.get("phoneNumber"));
        assertEquals("+44", fields.get("countryCode"));
        assertEquals("Cata Cars", fields.get("companyName"));
        // No picture field goes out when no photo was picked.
        assertNull(fields.get("picture"));

        // A successful save shows a toast and renames the header. It also stores the driver, whose
        // phone is kept as code, dash and number.
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Dina Reyes", text(R.id.tvProfileName));
        UserModel stored = new SharedPrefManager(activity).getObjectFromSharedPref("getDriverForSp", UserModel.class);
        assertEquals("+44-5551234567", stored.getDriverPhone());
    }

    @Test
    public void croppedPhotoIsSentAsBase64() throws Exception {
        openProfile();
        // Camera and storage permissions are granted first, and the tap must then start
        // CropImageActivity for a result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.driverpicture).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        // A real JPEG is written so the returned Uri can be decoded.
        File jpeg = new File(activity.getCacheDir(), "cropped.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(jpeg));
        // Hands the crop result back as if the cropper had finished.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, result);
        // Robolectric's decoder gives the picture its own size; the app sends it halved, as PNG.
        Bitmap cropped = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.fromFile(jpeg));

        // The picture field is Base64 PNG at half the width and height, halved with integer
        // division. For example, a 41 by 21 bitmap would go out as 20 by 10.
        byte[] png = Base64.decode(save().get("picture"), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(cropped.getWidth() / 2, sent.getWidth());
        assertEquals(cropped.getHeight() / 2, sent.getHeight());
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void countryPickedFromDialogShowsFlagAndCode() {
        openProfile();
        // The dialog lists 8 countries. idle lets the RecyclerView lay out its rows, so
        // getChildAt(3), the fourth row, exists and is India.
        view(R.id.spinner).performClick();
        idle();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_countries);
        assertEquals(8, rows.getAdapter().getItemCount());
        View india = rows.getChildAt(3);
        assertEquals("India", ((TextView) india.findViewById(R.id.name)).getText().toString());
        india.performClick();
        idle();

        // Picking a row sets the code and the flag drawable and closes the dialog, and the next
        // save sends the new code.
        assertEquals("+91", text(R.id.countrycode));
        ImageView flag = (ImageView) view(R.id.flag);
        assertEquals(R.drawable.flag_in, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("+91", save().get("countryCode"));
    }

    @Test
    public void refusedFieldAndServerErrorAreReported() {
        openProfile();
        // "dana@example" has no dot after the @ and is refused before any request is made.
        type(R.id.email, "dana@example");
        view(R.id.save).performClick();
        idle();
        assertEquals("Please Enter Correct Email Address", ShadowToast.getTextOfLatestToast());
        assertNull(lastSent("EditDriverprofile"));

        // This save has no EditDriverprofile reply set up, and the failure is toasted with the
        // toolargebitmap string.
        type(R.id.email, "dana@example.com");
        view(R.id.save).performClick();
        sent("EditDriverprofile");
        waitFor(() -> activity.getString(R.string.toolargebitmap).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Cancel before the profile came: a late reply is dropped and a failure is still reported. */
    @Test
    public void lateReplyAfterCancel() throws Exception {
        activity = startMain();
        on("GetDriverInfo", PROFILE);
        // Counts the requests so far, so the wait below can see the two new ones.
        int before = server.getRequestCount();
        openThenCancel(new MyProfile());
        waitFor(() -> server.getRequestCount() == before + 2); // and the rides shown again
        // Gives the late GetDriverInfo reply time to arrive after the cancel. idle then runs its
        // handling on the main looper while the profile screen is gone.
        Thread.sleep(200);
        idle();

        // With the server shut down the second attempt fails, and that failure is still toasted
        // after the cancel.
        server.shutdown();
        openThenCancel(new MyProfile());
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.executionfail)));
    }
}
