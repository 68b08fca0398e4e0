/*
 * Main driver screen: builds the action bar, loads the logged-in driver's profile into it, opens
 * the rides list, and keeps location permission and a background location service in step.
 * onCreate must set mCurrentActivity and run setViews before replaceFragment, since the first
 * replacement calls setFragmentView, which copies the title view that setViews found. onResume
 * checks location on every return, prompting for permission when it is missing and starting
 * PostService when location is usable. Permission results return through
 * onRequestPermissionsResult, which clears the shared prompt state on a grant and reruns the
 * check.
 */
package com.dd.catablackcardriver;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.ActionBarSetUp;
import com.dd.catablackcardriver.fragment.MyRidesFragment;
import com.dd.catablackcardriver.fragment.RideInfoFragment;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.GpsServiceHelper;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.LocationProvider;
import com.dd.catablackcardriver.utility.Permissions;
import com.dd.catablackcardriver.utility.PostService;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseClass {

    /**
     * Passed to the permission prompt and matched in onRequestPermissionsResult; results with
     * other codes are not handled here.
     */
    private final static int REQUEST_GPS = 100;

    private TextView mTvActionBArTitle;

    private ImageButton mIbCallIcon;

    private LocationProvider mLocation;
    private IApiInterface client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentActivity = this;
        setContentView(R.layout.activity_main);

        setActionBar();
        setViews();
        // The rides list becomes the root screen, added with no back stack entry.
        replaceFragment(new MyRidesFragment(), false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the settings page opened by the deny
        // prompt, so a permission granted there takes effect.
        setGpsLocation(true);
    }

    @Override
    public void setActionBar() {
        actionBarSetUp = new ActionBarSetUp(this);

        actionBarSetUp.setUpActionBar();

        // The profile request needs the logged-in driver's ID, so it runs only when a driver is
        // set.
        if (AppController.getmLoginDriver() != null) {
            getDriverProfile();
        }
    }

    @Override
    public void setFragmentView() {
        mContainerID = R.id.fragmentcontainer;
        mActionBarTitleView = mTvActionBArTitle;
        mFragmentManager = getSupportFragmentManager();
    }


    /**
     * With fromCreate false a disabled location source goes unreported; both callers here pass
     * true.
     */
    public void setGpsLocation(boolean fromCreate) {
        if (!Permissions.isLocationPermissionAllowed(this)) {
            showPermissionPrompt();
        } else {
            mLocation = new LocationProvider(this);
            if (!mLocation.canGetLocation()) {
                if (fromCreate)
                    mLocation.showSettingsAlert();
            } else {
                // No service is started while the ride info screen is showing.
                if (getCurrentFragment() instanceof RideInfoFragment)
                    return;
                // Checked first so repeated resumes do not start a second PostService.
                if (!GpsServiceHelper.isMyServiceRunning(PostService.class, this)) {
                    GpsServiceHelper.startService(this, mLocation, true);
                }
            }
        }
    }

    public void getDriverProfile() {
        client = ApiClient.getClient().create(IApiInterface.class);

        Call<ResponseBody> call = client.getDriverProfile("GetDriverInfo", AppController.getmLoginDriver().getDriverId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only HTTP 200 is read; other codes and network failures leave the stored profile
                // as it was.
                if (response.code() == 200) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(response.body().string());
                        // The match is case-sensitive, so a Status other than exactly Success
                        // updates nothing.
                        if (responseJsonObject.getString("Status").equals("Success")) {

                            // the received json is of format: {"Status":"Success","FirstName":"...","LastName":"...","Photo":""}
                            AppController.getmLoginDriver().setFirstName(responseJsonObject.getString("FirstName"));
                            AppController.getmLoginDriver().setLastName(responseJsonObject.getString("LastName"));
                            String photo = responseJsonObject.getString("Photo");
                            // An empty Photo keeps the previously stored photo instead of clearing
                            // it.
                            if (!TextUtils.isEmpty(photo)) {
                                AppController.getmLoginDriver().setProfilePhoto(photo);
                            }
                            // Pushes the updated name and photo into the action bar.
                            actionBarSetUp.setUserDetails();

                        }

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }


    public void showPermissionPrompt() {
        super.showPermissionPrompt(this, REQUEST_GPS);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GPS) {

            // Only the first result is checked, which is fine location because the prompt puts it
            // first; the background location result, when requested, does not change the outcome.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dismissing and clearing the flag lets a later loss of permission prompt again;
                // rerunning the check then starts location tracking.
                mPermissionPromptDialog.dismiss();
                mIsPermissionDialogShowing = false;
                setGpsLocation(true);
            } else {
                // Both branches show the same deny prompt, whether or not the system would still
                // show a rationale.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showDenyPrompt(this);
                } else {
                    showDenyPrompt(this);
                }
            }
        }
    }

    @Override
    public void showDenyPrompt(Activity activity) {
        // Ignores the argument and passes this activity.
        super.showDenyPrompt(this);
    }

    private void setViews() {

        mTvActionBArTitle = findViewById(R.id.action_bar_title);

        mIbCallIcon = findViewById(R.id.callicon);

        mIbCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials the helpline number from the string resources.
                Helpers.phoneIntent(MainActivity.this, getString(R.string.phone_number_helpline));

            }
        });
    }


    /**
     * Reads the live title view, which BaseClass updates on each replacement and back stack
     * change.
     */
    public String getCurrentActionBarTitle() {
        return mTvActionBArTitle.getText().toString();
    }

    @Override
    public void onBackPressed() {
        // Delegates to BaseClass, which handles back from the thank-you screen.
        super.onBackPressed();
    }
}
