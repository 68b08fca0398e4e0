/*
 * Shows the logged-in driver's profile in an editable form, lets them change the photo and dialing
 * country, and sends the edits to the server. Once the view exists, initializeViews binds the
 * widgets, builds the API client, reads the driver id and calls getDriverProfile, whose reply
 * fills the form and reveals it. Tapping the photo checks permissions and opens a square cropper;
 * the cropped image is shrunk, compressed and kept as Base64 in imageBase64. Saving runs
 * validateFields first, because it stores the email and phone that updateDriverProfile sends. A
 * successful update refreshes the cached login driver and asks MainActivity to reload.
 */
package com.dd.catablackcardriver.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.controllers.CountrySpinnerDialog;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.controllers.ProfilePicSelector;
import com.dd.catablackcardriver.listener.ICountryListener;
import com.dd.catablackcardriver.model.Country;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.ImageHelper;
import com.dd.catablackcardriver.utility.Permissions;
import com.dd.catablackcardriver.utility.UiHelpers;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own click listener, country-picker callback and photo-source callback, so
 * the dialogs and selector built in initializeViews and onClick report back to this instance.
 */
public class MyProfile extends BaseFragment implements View.OnClickListener, ICountryListener, ProfilePicSelector.IOptionSelector {

    private ImageView driverPhotoIv;
    private EditText firstNameEt, lastNameEt, emailEt, phoneEt;
    private TextView companyNameTv, profileName, countryCodeTv;
    private ScrollView mainView;
    private Button saveBt;
    private IApiInterface client;
    private ImageView flag;

    /**
     * Request codes passed to startActivityForResult by openCamera and openGallery.
     */
    private final int REQUEST_CAMERA = 5678, SELECT_FILE = 5679;
    private ArrayList<Country> list;
    private CountrySpinnerDialog spinnerDialog;
    private LinearLayout countrySpinner;
    private ProfilePicSelector profilePicSelector;
    /**
     * driverPhotofilePath holds the "notSelected" marker, the server photo path or a local image
     * path, and validateFields blocks saving while it holds the marker. email and phone are filled
     * by validateFields, and countryCode by setCountryCodeAndFlag or onCountrySelected.
     */
    private String imageBase64, email, phone, countryCode, driverPhotofilePath;
    /**
     * Read once in initializeViews from AppController's login driver and used by both the fetch
     * and the update request.
     */
    private int driverId;
    private ProgressBar progressBar;
    private CustomToast ctoast;
    /**
     * Used by convertUriToBitmap to scale down the cropped image before encoding.
     */
    ImageHelper imageHelper;

    public MyProfile() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views can only be looked up here, after onCreateView has returned the inflated layout.
        initializeViews(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initializeViews(View view) {
        ctoast=new CustomToast(getContext());
        firstNameEt = view.findViewById(R.id.firstName);
        lastNameEt = view.findViewById(R.id.lastName);

        profileName = view.findViewById(R.id.tvProfileName);
        emailEt = view.findViewById(R.id.email);
        phoneEt = view.findViewById(R.id.phonenumber);
        companyNameTv = view.findViewById(R.id.company);
        driverPhotoIv = view.findViewById(R.id.driverpicture);
        driverPhotoIv.setOnClickListener(this);

        saveBt = view.findViewById(R.id.save);
        saveBt.setOnClickListener(this);

        profilePicSelector = new ProfilePicSelector(getActivity(), this);
        // Marker value that validateFields checks; it is replaced when the server returns a photo
        // or when the driver crops one.
        driverPhotofilePath = "notSelected";

        countrySpinner = view.findViewById(R.id.spinner);
        countrySpinner.setOnClickListener(this);

        view.findViewById(R.id.cancel).setOnClickListener(this);

        // Kept in a field because the country dialog and onCountrySelected both index into this
        // same list by position.
        list = Helpers.helpGetCountryList(getContext());
        flag = view.findViewById(R.id.flag);
        countryCodeTv = view.findViewById(R.id.countrycode);

        progressBar = view.findViewById(R.id.progressbar);
        mainView = view.findViewById(R.id.mainview);

        // Built before getDriverProfile runs below, because that call uses this client.
        client = ApiClient.getClient().create(IApiInterface.class);

        driverId = AppController.getmLoginDriver().getDriverId();
        imageHelper = new ImageHelper(getActivity(), driverPhotoIv, 0, 0);

        // Called last, because its reply writes into every view bound above.
        getDriverProfile();

    }

    /**
     * Runs the checks in order: first name, last name, email, company, phone, then photo. Each
     * Helpers check returns "validated" or a message, and the first message is shown as a toast.
     * It returns true only when every check passes. As a side effect it stores email and phone for
     * updateDriverProfile.
     */
    private boolean validateFields() {
        String valueFirstname = Helpers.validateNameField(firstNameEt.getText().toString(), "First Name", getContext());
        if (valueFirstname.equals("validated")) {
            String valueLastname = Helpers.validateNameField(lastNameEt.getText().toString(), "Last Name", getContext());
            if (valueLastname.equals("validated")) {
                email = emailEt.getText().toString();
                String resultEmail = Helpers.validateEmailAddress(email, getContext());
                if (resultEmail.equals("validated")) {
                    String resultcompanyname = Helpers.validateEmptyFields(companyNameTv.getText().toString(), "Company Name", getContext());
                    if (resultcompanyname.equals("validated")) {
                        // Formatting is removed before validation and sending, so a number typed
                        // as "555 123-4567" is checked and sent as "5551234567".
                        phone = PhoneNumberUtils.stripSeparators(phoneEt.getText().toString());
                        String phoneValidate = Helpers.validatePhoneNumber(phone, getContext());
                        if (phoneValidate.equals("validated")) {
                            // A photo path from the server counts as selected, so a driver with a
                            // stored photo can save without picking a new one.
                            if (driverPhotofilePath.equals("notSelected")) {
                                ctoast.showToast(getString(R.string.select)+" Image");
                            } else {
                                return true;
                            }
                        } else {
                            ctoast.showToast(phoneValidate);
                        }
                    } else {
                        ctoast.showToast(resultcompanyname);
                    }
                } else {
                    ctoast.showToast(resultEmail);
                }
            } else {
                ctoast.showToast(valueLastname);
            }
        } else {
            ctoast.showToast(valueFirstname);
        }
        return false;
    }

    /**
     * Sends the form with the action name "EditDriverprofile". imageBase64 is still null when the
     * photo came from the server and no new one was cropped. It relies on validateFields having
     * just set email and phone.
     */
    private void updateDriverProfile() {
        Log.d("ProfileCheck", "Email : " + email);

        Call<ResponseBody> call = client.updateDriverProfile
                ("EditDriverprofile", driverId, email, firstNameEt.getText().toString(),
                        lastNameEt.getText().toString(), phone, imageBase64, "",
                        countryCode, companyNameTv.getText().toString()
                );
        // Shown after the call is built and hidden at the start of both callbacks, so every
        // outcome closes it.
        UiHelpers.showProgressDialog(getContext(), "", getString(R.string.updatingprofile));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                UiHelpers.hideProgressDialog();
                try {
                    // Any status other than 200 is reported with the too-large-image message. A
                    // 200 reply with no body shows nothing.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            JSONObject obj = new JSONObject(response.body().string());
                            String status = obj.getString("Status");
                            if (status.equals("Success")) {


                                // Stores the phone as country code, a dash, then digits, so "+1"
                                // and "5551234567" become "+1-5551234567". The cached driver is
                                // then saved under the "getDriverForSp" key.
                                AppController.getmLoginDriver().setDriverPhone(countryCode+"-"+phone);
                                new SharedPrefManager(getContext()).saveObjectInSharedPref(AppController.getmLoginDriver(), "getDriverForSp");


                                profileName.setText(firstNameEt.getText().toString() + " " + lastNameEt.getText().toString());
                                ctoast.showToast(getString(R.string.profileupdate));
                                // Lets the host activity reload the profile so the name and photo
                                // it shows match the saved values.
                                notifyChanges();
                            } else {
                                ctoast.showToast(getString(R.string.cannotupdateprofile));
                            }
                        }
                    } else {
                        ctoast.showToast(getString(R.string.toolargebitmap));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                UiHelpers.hideProgressDialog();
                ctoast.showToast(getString(R.string.executionfail));
            }
        });
    }

    private void notifyChanges() {
        // The instanceof test is also false when the fragment is detached and getActivity returns
        // null, so nothing is called then.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getDriverProfile();
        }
    }

    /**
     * Requests "GetDriverInfo" for driverId and fills the form from the JSON reply.
     */
    public void getDriverProfile() {

        Call<ResponseBody> call = client.getDriverProfile("GetDriverInfo"
                , driverId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The driver may have left the screen before the reply came.
                if (getContext() == null)
                    return;
                // For any other status nothing changes, so the progress bar stays visible and the
                // form stays hidden.
                if (response.code() == 200) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        String status = obj.getString("Status");
                        if (status.equals("Success")) {
                            // The form stays hidden until a successful reply has been received.
                            progressBar.setVisibility(View.GONE);
                            mainView.setVisibility(View.VISIBLE);

                            profileName.setText(obj.getString("FirstName") + " "
                                    + obj.getString("LastName"));
                            firstNameEt.setText(obj.getString("FirstName"));
                            lastNameEt.setText(obj.getString("LastName"));
                            emailEt.setText(obj.getString("Email"));
                            phoneEt.setText(Helpers.getFormatedNumber("US", obj.getString("Phone")));
                            companyNameTv.setText(obj.getString("CompanyName"));

                            // This local variable hides the countryCode field, which is set
                            // instead by setCountryCodeAndFlag below.
                            String countryCode=obj.getString("CountryCode");

                            Helpers.setPhoneLimitAndFormat(phoneEt, countryCode, getContext());
                            setCountryCodeAndFlag(Helpers.helpGetCountryByCode(getContext(), countryCode));
                            // An empty Photo value leaves driverPhotofilePath at "notSelected", so
                            // the driver must pick a photo before saving.
                            if (!TextUtils.isEmpty(obj.getString("Photo"))) {
                                driverPhotofilePath = obj.getString("Photo");
                                Picasso.with(getContext()).load(Common.getDisplayPath(driverPhotofilePath))
                                        .placeholder(R.drawable.driver_placeholder)
                                        .error(R.drawable.driver_placeholder)
                                        .into(driverPhotoIv);
                            } else {
                                Picasso.with(getContext()).load(R.drawable.driver_placeholder)
                                        .into(driverPhotoIv);
                            }
                        } else {
                            ctoast.showToast(getString(R.string.profilefetchfail));
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ctoast.showToast(R.string.executionfail);
            }
        });
    }

    /**
     * Base64.DEFAULT breaks the output into lines. The result replaces any image picked earlier.
     */
    private void setBase64EncodedImage(ByteArrayOutputStream path) {
        imageBase64 = Base64.encodeToString(path.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onClick(View view) {
        // Routes taps from the photo, save, cancel and country views that initializeViews
        // registered.
        switch (view.getId()) {
            case R.id.driverpicture:
                checkCameraAndExternalStoragePermissions();
                break;
            case R.id.save:
                if (validateFields()) {
                    updateDriverProfile();
                }
                break;
            case R.id.cancel:
                // Leaves the screen by popping the back stack. Edits that were not saved are
                // discarded.
                getFragmentManager().popBackStack();
                break;
            case R.id.spinner:
                // A new dialog is created on each tap and kept in a field so onCountrySelected can
                // dismiss it.
                spinnerDialog = new CountrySpinnerDialog(getActivity(), list, MyProfile.this);
                spinnerDialog.show();
                break;
        }

    }

    private void checkCameraAndExternalStoragePermissions() {

        // The cropper is opened only when both camera and storage access are granted. Otherwise
        // both are requested with code 1, and onRequestPermissionsResult handles the reply.
        if (Permissions.isCameraPermissionAllowed(getContext()) && Permissions.isExternalStoragePermissionAllowed(getContext())) {
            openActivityForCrop();
        } else {
            Permissions.showPermissionsDialogForFragment(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }


    @Override
    public void openCamera() {
        // Started through the ProfilePicSelector callback, using the REQUEST_CAMERA code.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    @Override
    public void openGallery() {
        // Picks from external image storage. The chooser uses the SELECT_FILE code.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.selectfile)), SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty result arrays
        if (requestCode == 1 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            openActivityForCrop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the cropper's result is handled here. A cancelled crop leaves the current photo and
        // imageBase64 unchanged.
        if ( requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                convertUriToBitmap(resultUri);
            }
        }
    }


    private void openActivityForCrop()
    {
        // The crop frame has a fixed aspect ratio, and passing this fragment sends the result to
        // its onActivityResult.
        CropImage.activity().setFixAspectRatio(true).start(getContext(), this);
    }

    private void convertUriToBitmap(Uri uri)
    {

        try {
            // Loads the full cropped image, then passes it to ImageHelper with a 0.50 scale factor
            // before encoding.
            Bitmap bm = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            bm=imageHelper.resizeBitmapByScale(bm,.50F,true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 50 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 50, bytes);

            setBase64EncodedImage(bytes);
            // Replacing the marker with the local path lets validateFields accept the new photo.
            driverPhotofilePath = uri.getPath();
            driverPhotoIv.setImageBitmap(bm);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the file path from the image's DATA column and decodes it with a power-of-two sample
     * size. It then rotates the bitmap according to EXIF orientation and stores it as Base64.
     */
    private void convertAndSetImageToUI(Intent data) {
        Uri selectedImageUri = data.getData();
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();

        String selectedImagePath = cursor.getString(column_index);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath, options);
        final int REQUIRED_SIZE = 200;
        int scale = 1;
        // Doubles the scale while halving again would keep both sides at 200 or more. For
        // 1600x1200, scale goes to 2 (400x300), then to 4 (200x150 fails the height test), so the
        // image decodes at about 400x300.
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;

        Bitmap bm = BitmapFactory.decodeFile(selectedImagePath, options);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        driverPhotofilePath = selectedImagePath;

        try {
            // Rotates by the EXIF orientation tag so the image appears upright. If reading EXIF
            // fails, the unrotated bitmap is used.
            ExifInterface exif = new ExifInterface(selectedImagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bm = rotateImage(bm, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bm = rotateImage(bm, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bm = rotateImage(bm, 270);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bm.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        setBase64EncodedImage(bytes);
        driverPhotoIv.setImageBitmap(bm);
    }

    /**
     * Copies the whole bitmap through a rotation matrix with filtering turned on. A 400x300 image
     * rotated by 90 comes back as 300x400.
     */
    private Bitmap rotateImage(Bitmap bm, int degree) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    @Override
    public void onCountrySelected(View v, int position) {
        // The flag drawable is looked up by the name the Country provides.
        int id = getResources().getIdentifier(list.get(position).getImage(), "drawable", getActivity().getPackageName());
        flag.setImageResource(id);
        countryCodeTv.setText("+" + list.get(position).getDialingCode());
        // The field keeps the "+" prefix, while setPhoneLimitAndFormat below receives the dialing
        // code without it.
        countryCode = "+" + list.get(position).getDialingCode();
        Helpers.setPhoneLimitAndFormat(phoneEt, list.get(position).getDialingCode(), getContext());
        spinnerDialog.dismiss();
    }

    /**
     * Applies the country from the server profile, setting the flag, the label and the countryCode
     * field that updateDriverProfile sends.
     */
    private void setCountryCodeAndFlag(Country country) {
        int id = getResources().getIdentifier(country.getImage(), "drawable", getActivity().getPackageName());
        flag.setImageResource(id);
        countryCodeTv.setText("+" + country.getDialingCode());
        countryCode = "+" + country.getDialingCode();
    }

    @Override
    public int getNameID() {
        return R.string.tmyprofile;
    }
}
