/*
 * Lets the logged-in driver switch the vehicle on their account, choose its vehicle type, add
 * notes and a photo, and then save. Once the view exists, the views are bound and a single request
 * loads three things: the current vehicle, the driver's vehicles (kept by tag number in mVehicles)
 * and the vehicle types. The reply fills the tag suggestions and the type spinner and sets
 * vehicleTypeId. Tapping the photo opens a cropper; its result is shrunk, PNG-encoded to Base64
 * and held in imageBase64. The change button validates both fields, maps the typed tag back to a
 * vehicle id, and posts it with the notes, photo and vehicleTypeId.
 */
package com.dd.catablackcardriver.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.adapter.CustomArrayAdapter;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.controllers.ProfilePicSelector;
import com.dd.catablackcardriver.model.VehicleModel;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ChangeCar extends BaseFragment implements View.OnClickListener, ProfilePicSelector.IOptionSelector {

    /**
     * Request codes that openCamera and openGallery pass to startActivityForResult.
     */
    private final int REQUEST_CAMERA = 5678, SELECT_FILE = 5679;
    /**
     * Keyed by licence (tag) number in server order, which LinkedHashMap keeps, so the first value
     * and the list positions line up; a repeated tag overwrites the earlier vehicle.
     */
    Map<String, VehicleModel> mVehicles;
    private Spinner vehicleNametv;
    private AutoCompleteTextView tagNumberSpn;
    private EditText additionalInfo;
    private ProgressBar progressBar;
    private CustomToast ctoast;
    private ImageView vehiclePictureIv;
    private ProfilePicSelector profilePicSelector;
    /**
     * Vehicle the server reports as current. It is null when the reply has no currentVehicle, and
     * it is replaced when the driver picks a tag from the suggestions.
     */
    private VehicleModel mCurrentVehicle;
    int driverId;
    private IApiInterface apiInterface;
    /**
     * Base64 of the last cropped photo; it stays null until a crop succeeds and is sent as it
     * stands in the save request.
     */
    private String imageBase64;
    private LinearLayout mainView;
    private String driverPhotofilePath;
    /**
     * Position of the chosen vehicle in tag-list order, set both by the load reply and by a
     * suggestion click.
     */
    private int mSelectedPosition;
    /**
     * Type id sent on save; 0 until the load reply or a spinner selection sets it.
     */
    private int vehicleTypeId = 0;
    ImageHelper imageHelper;

    public ChangeCar() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_car, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    /**
     * mVehicles, driverId and apiInterface must be set before getCarData runs, because the request
     * and its reply use them.
     */
    private void initializeViews(View view) {

        vehicleNametv = view.findViewById(R.id.vehiclename);
        tagNumberSpn = view.findViewById(R.id.tagnumber);
        vehiclePictureIv = view.findViewById(R.id.vehiclephoto);
        progressBar = view.findViewById(R.id.progressbar);
        mainView = view.findViewById(R.id.mview);
        additionalInfo = view.findViewById(R.id.additonal_info);
        mVehicles = new LinkedHashMap<>();
        view.findViewById(R.id.change).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        vehiclePictureIv.setOnClickListener(this);
        ctoast = new CustomToast(getContext());
        apiInterface = ApiClient.getClient().create(IApiInterface.class);
        driverId = AppController.getmLoginDriver().getDriverId();
        imageHelper = new ImageHelper(getActivity(), vehiclePictureIv, 0, 0);

        profilePicSelector = new ProfilePicSelector(getActivity(), this);//For Select profile pic (camera/Gallery options)

        // Called last so every view and field the reply callback touches is already bound.
        getCarData();

    }

    /**
     * Fills the tag-number suggestions from mVehicles. When mCurrentVehicle is null, the first
     * entry is shown, and with no entry either the tag and info stay empty.
     */
    private void setUpTagNumberSpinner() {

        final ArrayList<String> tagList = new ArrayList<>();
        ArrayList<String> namesList = new ArrayList<>();

        // Both lists follow the map's insertion order, so index j in tagList is the j-th vehicle
        // from the server; only tagList feeds the adapter.
        for (String key : mVehicles.keySet()) {

            tagList.add(key);
            VehicleModel vehicleModel = mVehicles.get(key);
            namesList.add(vehicleModel.getVehicleName());
        }

        final CustomArrayAdapter spinnerArrayAdapter = new CustomArrayAdapter<>(getActivity(), R.layout.car_seat_dropdown, R.id.text1, tagList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.car_seat_dropdown_item);
        // Suggestions start appearing after one typed character.
        tagNumberSpn.setThreshold(1);
        tagNumberSpn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Matches the chosen text against the full tagList instead of using i; if nothing
                // matches, mSelectedPosition keeps its previous value.
                for (int j = 0; j < tagList.size(); j++) {
                    if (tagNumberSpn.getText().toString().equals(tagList.get(j))) {
                        mSelectedPosition = j;
                        break;
                    }
                }
                mCurrentVehicle = mVehicles.get(tagList.get(mSelectedPosition));
            }
        });

        tagNumberSpn.setAdapter(spinnerArrayAdapter);
        if (mCurrentVehicle == null && mVehicles.isEmpty())
            return;
        // With no current vehicle and entries "AB1" then "CD2", the map's first value is used, so
        // "AB1" and its info are shown.
        VehicleModel vehicleModel = mCurrentVehicle == null ? (VehicleModel) mVehicles.values().toArray()[0] : mCurrentVehicle;
        tagNumberSpn.setText(vehicleModel.getVehicleLicenceNo());
        additionalInfo.setText(vehicleModel.getAdditionalInfo());

    }

    /**
     * Binds the vehicle-type spinner; pos is the index getCarData matched against vehicleTypeId,
     * or -1 when none matched.
     */
    private void setDropDown(final List<VehicleModel> vehicleTypes, int pos) {

        ArrayList<String> namesList = new ArrayList<>();

        for (VehicleModel vehicleModel : vehicleTypes) {
            namesList.add(vehicleModel.getVehicleName());
        }

        final ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.car_seat_dropdown, R.id.text1, namesList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.car_seat_dropdown_item);
        vehicleNametv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any selection, including the one set below, overrides the type id loaded from
                // currentVehicle.
                vehicleTypeId = vehicleTypes.get(i).getVehicleId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        vehicleNametv.setAdapter(spinnerArrayAdapter);
        vehicleNametv.setSelection(pos);

    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {

            // Saves only after validation; the id comes from the typed tag and is 0 when no stored
            // vehicle has that tag.
            case R.id.change:
                if (validateField()) {
                    changeCarData(getSelectedVehicleId());
                }
                break;
            case R.id.cancel:
                // Cancel goes back to the previous back-stack entry without saving.
                getFragmentManager().popBackStack();
                break;
            case R.id.vehiclephoto:
                checkCameraAndExternalStoragePermissions();
                break;
        }
    }

    /**
     * Both permissions are needed; if either is missing, they are requested with code 1 and the
     * cropper does not open on this tap.
     */
    private void checkCameraAndExternalStoragePermissions() {
        if (Permissions.isCameraPermissionAllowed(getContext()) && Permissions.isExternalStoragePermissionAllowed(getContext())) {
            openActivityForCrop();
        } else {
            String[] permissionToBeCheck = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            Permissions.showPermissionsDialogForFragment(this, permissionToBeCheck, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only cropper results are handled here; a cancelled crop leaves the preview and
        // imageBase64 as they were.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                convertUriToBitmap(result.getUri());
            }
        }
    }

    // convert uri to bitmap
    private void  convertUriToBitmap(Uri uri) {

        try {
            Bitmap bm = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);

            // Scales by 0.5f before compressing, which keeps the Base64 payload smaller.
            Bitmap bitmap = imageHelper.resizeBitmapByScale(bm, 0.5f, true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 50.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            setBase64EncodedImage(out);

            // From here on, driverPhotofilePath holds the local crop path instead of the server
            // photo path.
            driverPhotofilePath = uri.getPath();

            vehiclePictureIv.setImageBitmap(bitmap);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setBase64EncodedImage(ByteArrayOutputStream out) {
        imageBase64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    private void openActivityForCrop() {
        // Fixed aspect ratio; the result returns to this fragment's onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setFixAspectRatio(true)
                .start(getContext(), this);
    }

    @Override
    public void openCamera() {

        // Callback from ProfilePicSelector; the camera result returns with REQUEST_CAMERA.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.selectfile)), SELECT_FILE);
    }

    /**
     * Helpers.validateEmptyFields returns "validated" on success and a message otherwise. The tag
     * is checked first, then the selected type, and only the first failure is toasted.
     */
    private boolean validateField() {

        String result = Helpers.validateEmptyFields(tagNumberSpn.getText().toString(), "Tag Number", getContext());

        if (result.equals("validated")) {
            result = Helpers.validateEmptyFields(vehicleNametv.getSelectedItem().toString(), "Vehicle", getContext());
            if (result.equals("validated")) {
                return true;
            } else {
                ctoast.showToast(result);
                return false;
            }
        } else {
            ctoast.showToast(result);
            return false;
        }
    }

    private void getCarData() {

        Call<ResponseBody> call = apiInterface.getChangeCarData("ChangeCar", driverId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The driver may have left the screen before the reply came.
                if (getContext() == null)
                    return;
                // The form is revealed for any status code, but it is filled only on 200.
                progressBar.setVisibility(View.GONE);
                mainView.setVisibility(View.VISIBLE);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonobject = new JSONObject(response.body().string());

                        if (!jsonobject.isNull("currentVehicle")) {
                            // The same JSON is read twice: as a vehicle (id, name, tag, photo,
                            // info) and with the type keys to get the current type id.
                            mCurrentVehicle = getVehicleObject(jsonobject.getJSONObject("currentVehicle"), false);
                            vehicleTypeId = getVehicleObject(jsonobject.getJSONObject("currentVehicle"), true).getVehicleId();
                            Log.d("VEhicle Type", "" + vehicleTypeId);
                            additionalInfo.setText(mCurrentVehicle.getAdditionalInfo());
                            if (!TextUtils.isEmpty(mCurrentVehicle.getVehiclePhotoUrl())) {
                                driverPhotofilePath = mCurrentVehicle.getVehiclePhotoUrl();
                                // The placeholder shows while the photo loads and when it fails.
                                Picasso.with(getContext()).load(Common.getDisplayPath(driverPhotofilePath))
                                        .placeholder(R.drawable.driver_placeholder)
                                        .error(R.drawable.driver_placeholder)
                                        .into(vehiclePictureIv);
                            } else
                                Picasso.with(getContext()).load(R.drawable.driver_placeholder).into(vehiclePictureIv);
                        }

                        JSONArray vehicleArray = jsonobject.getJSONArray("vehicleList");

                        for (int i = 0; i < vehicleArray.length(); i++) {
                            JSONObject vehicleObj = vehicleArray.getJSONObject(i);

                            String tagNumber = vehicleObj.getString("vehicleLicenseNo");
                            mVehicles.put(tagNumber, getVehicleObject(vehicleObj, false));

                            // Records where the current vehicle's tag sits in list order.
                            if (mCurrentVehicle != null && mCurrentVehicle.getVehicleLicenceNo().equals(tagNumber)) {
                                mSelectedPosition = i;
                            }
                        }
                        // Runs before the type parsing, so the tag field is already filled if the
                        // type data throws.
                        setUpTagNumberSpinner();

                        JSONArray vehicleTypeArray = jsonobject.getJSONArray("vehicleTypeData");
                        List<VehicleModel> vehicleTypes = new ArrayList<>();
                        int pos = -1;
                        for (int i = 0; i < vehicleTypeArray.length(); i++) {
                            JSONObject vehicleObj = vehicleTypeArray.getJSONObject(i);
                            int vehicleTypeDataId = vehicleObj.getInt("VehicleTypeId");
                            vehicleTypes.add(getVehicleObject(vehicleObj, true));
                            // pos stays -1 if no type matches; if several match, the last one
                            // wins.
                            if (vehicleTypeId == vehicleTypeDataId) {
                                Log.d("VEhicle Type", "" + i);
                                pos = i;
                            }


                        }
                        setDropDown(vehicleTypes, pos);


                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // On a network failure the progress bar keeps showing and the form stays hidden.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }


    /**
     * With isTypeId false, reads vehicle keys and maps null values to 0 or "". With true, reads
     * only the type id and Name. For example {"VehicleTypeId":3,"Name":"Sedan"} gives id 3, name
     * "Sedan", with empty tag, photo and info.
     */
    private VehicleModel getVehicleObject(JSONObject vehicleObject, boolean isTypeId) throws JSONException {

        int vehicleId = 0;
        String vehicleName = "";
        String vehicleTagNumber = "";
        String vehiclePicture = "";
        String additionalInfo = null;

        if (!isTypeId) {
            vehicleId = vehicleObject.isNull("vehicleId") ? 0 : vehicleObject.getInt("vehicleId");
            vehicleName = vehicleObject.isNull("vehicleName") ? "" : vehicleObject.getString("vehicleName");
            vehicleTagNumber = vehicleObject.isNull("vehicleLicenseNo") ? "" : vehicleObject.getString("vehicleLicenseNo");
            vehiclePicture = vehicleObject.isNull("vehiclePhoto") ? "" : vehicleObject.getString("vehiclePhoto");
            // additionalInfo stays null when the key is missing or null, unlike the other fields,
            // which default to "".
            if (vehicleObject.has("additionalInfo") && !vehicleObject.isNull("additionalInfo"))
                additionalInfo = vehicleObject.getString("additionalInfo");
        } else {
            // Accepts either key casing; getInt throws JSONException if neither exists, which ends
            // the whole parse in getCarData.
            vehicleId = vehicleObject.getInt(!vehicleObject.has("vehicleTypeId") ? "VehicleTypeId" : "vehicleTypeId");
            vehicleName = vehicleObject.has("Name") ? vehicleObject.getString("Name") : "";
            additionalInfo = "";
        }


        return new VehicleModel(vehicleId, vehicleName, vehicleTagNumber, vehiclePicture, additionalInfo);
    }

    private void changeCarData(int vehicleId) {
        UiHelpers.showProgressDialog(getContext(), "", "Updating Car");
        // Sends both the typed tag text and the id it mapped to; imageBase64 is null when no new
        // photo was cropped.
        Call<ResponseBody> call = apiInterface.changeCar("SaveChangeCar", driverId, vehicleId,
                additionalInfo.getText().toString().trim(), imageBase64, vehicleTypeId, tagNumberSpn.getText().toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // On the success path the dialog is hidden here; onFailure hides it on the error
                // paths.
                UiHelpers.hideProgressDialog();
                try {
                    JSONObject jsonobject = new JSONObject(response.body().string());
                    // Shows the server's Message whatever the outcome; the screen stays open.
                    String message = jsonobject.getString("Message");
                    ctoast.showToast(message);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                UiHelpers.hideProgressDialog();
                // Also reached for non-2xx replies routed from onResponse, so those show the
                // no-internet message too.
                ctoast.showToast(R.string.message_no_internet);
            }
        });
    }

    /**
     * Linear scan for an exact tag match; returns 0 when the typed text matches no stored vehicle.
     */
    public int getSelectedVehicleId() {

        String tag = tagNumberSpn.getText().toString();

        for (VehicleModel vehicleModel : mVehicles.values()) {
            if (vehicleModel.getVehicleLicenceNo().equals(tag)) {
                return vehicleModel.getVehicleId();
            }
        }

        return 0;

    }

    @Override
    public int getNameID() {
        return R.string.name_fragment_change_car;
    }

}
