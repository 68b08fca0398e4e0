/*
 * Builds MainActivity's navigation drawer and reacts to its rows. setUpActionBar finds the drawer,
 * header and menu button, fills a seven-row list for DrawerAdapter and shows the stored driver;
 * onClick then maps a tapped position to a fragment or to logging out. Positions depend on the
 * order the rows are added, so the POS_ constants and that list must change together. Logging out
 * asks the server first and then, on any reply or failure, clears AppController's driver and
 * session, stops PostService and replaces MainActivity with SignIn. onClick needs the drawer found
 * by setUpActionBar, and setUserDetails does nothing before it runs.
 */
package com.dd.catablackcardriver.controllers;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.SignIn;
import com.dd.catablackcardriver.adapter.DrawerAdapter;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.fragment.ChangeCar;
import com.dd.catablackcardriver.fragment.ChangePasswordFragment;
import com.dd.catablackcardriver.fragment.MyProfile;
import com.dd.catablackcardriver.fragment.MyRidesFragment;
import com.dd.catablackcardriver.fragment.SocialSharing;
import com.dd.catablackcardriver.listener.IItemClickListener;
import com.dd.catablackcardriver.model.MenuItem;
import com.dd.catablackcardriver.model.UserModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.PostService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wires MainActivity's bar and side drawer: the menu button, the driver header and the drawer
 * menu. A tap on a menu row closes the drawer and replaces the shown fragment.
 */
public class ActionBarSetUp implements IItemClickListener {

    // Drawer rows, in the order they are added in setUpActionBar.
    private static final int POS_TOGGLE = 0;
    /**
     * Each value is the index of its row in menuItems; reordering the adds without these sends
     * taps to the wrong screen.
     */
    private static final int POS_MY_RIDES = 1;
    private static final int POS_MY_PROFILE = 2;
    private static final int POS_CHANGE_CAR = 3;
    private static final int POS_CHANGE_PASSWORD = 4;
    private static final int POS_SOCIAL = 5;
    private static final int POS_LOGOUT = 6;

    /**
     * The views below are found in setUpActionBar and stay null until it runs.
     */
    private MainActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private TextView mTvDriverName;
    private ImageView mIvDriverPhoto;

    public ActionBarSetUp(MainActivity activity) {
        this.mActivity = activity;
    }

    public void setUpActionBar() {
        mDrawerLayout = mActivity.findViewById(R.id.drawer_layout);
        mTvDriverName = mActivity.findViewById(R.id.tv_driver_name);
        mIvDriverPhoto = mActivity.findViewById(R.id.iv_driver_photo);

        ImageButton menuButton = mActivity.findViewById(R.id.menubutton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is attached at START, so open and close both target that same edge.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // Every row uses the same active and inactive icon pair; only the text resource differs.
        menuItems.add(new MenuItem(R.string.name_toggle, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));
        menuItems.add(new MenuItem(R.string.menu_my_rides, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));
        menuItems.add(new MenuItem(R.string.menu_my_profile, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));
        menuItems.add(new MenuItem(R.string.menu_change_car, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));
        menuItems.add(new MenuItem(R.string.menu_change_password, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));
        menuItems.add(new MenuItem(R.string.menu_social, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));
        menuItems.add(new MenuItem(R.string.menu_logout, R.drawable.menu_icon_active, R.drawable.menu_icon_inactive));

        RecyclerView rvDrawer = mActivity.findViewById(R.id.rv_drawer);
        rvDrawer.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter receives this object as its IItemClickListener, which is how row taps reach
        // onClick below.
        rvDrawer.setAdapter(new DrawerAdapter(menuItems, mActivity, this));

        // Skipped when no driver is stored, leaving the header as the layout defines it.
        if (AppController.getmLoginDriver() != null) {
            setUserDetails();
        }
    }

    /**
     * Shows the logged-in driver's name and, when the driver has one, the photo.
     */
    public void setUserDetails() {
        UserModel driver = AppController.getmLoginDriver();
        // mTvDriverName is null before setUpActionBar has run, so an early call returns without
        // touching any view.
        if (driver == null || mTvDriverName == null) {
            return;
        }
        // Null name parts become empty and trim removes the spare space, e.g. first name "Sam"
        // with a null last name shows "Sam", not "Sam null".
        String firstName = driver.getFirstName() == null ? "" : driver.getFirstName();
        String lastName = driver.getLastName() == null ? "" : driver.getLastName();
        mTvDriverName.setText((firstName + " " + lastName).trim());

        String photo = driver.getProfilePhoto();
        if (!TextUtils.isEmpty(photo)) {
            // The stored photo value goes through Common.getDisplayPath before loading, and the
            // placeholder shows until the image arrives.
            Picasso.with(mActivity).load(Common.getDisplayPath(photo))
                    .placeholder(R.drawable.driver_placeholder)
                    .into(mIvDriverPhoto);
        } else {
            // Setting the placeholder here replaces any photo left from an earlier call for a
            // driver with a photo.
            mIvDriverPhoto.setImageResource(R.drawable.driver_placeholder);
        }
    }

    @Override
    public void onClick(View v, int position) {
        // The toggle row has its own switch; a tap on the row itself does nothing.
        if (position == POS_TOGGLE || position == RecyclerView.NO_POSITION) {
            return;
        }
        // The drawer closes for every handled row, logout included, before the new screen or
        // activity appears.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (position) {
            case POS_MY_RIDES:
                // My Rides pops every back-stack entry first and is then shown with false as the
                // second flag, while the other rows pass true.
                mActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mActivity.replaceFragment(new MyRidesFragment(), false);
                break;
            case POS_MY_PROFILE:
                mActivity.replaceFragment(new MyProfile(), true);
                break;
            case POS_CHANGE_CAR:
                mActivity.replaceFragment(new ChangeCar(), true);
                break;
            case POS_CHANGE_PASSWORD:
                mActivity.replaceFragment(new ChangePasswordFragment(), true);
                break;
            case POS_SOCIAL:
                mActivity.replaceFragment(new SocialSharing(), true);
                break;
            case POS_LOGOUT:
                logOff();
                break;
        }
    }

    /**
     * Tells the server, then logs out locally whatever the reply: the stored driver is cleared,
     * the location service stops and SignIn opens.
     */
    private void logOff() {
        // With no stored driver there is no id to send, so the local sign-out runs at once.
        UserModel driver = AppController.getmLoginDriver();
        if (driver == null) {
            finishLogOff();
            return;
        }
        IApiInterface client = ApiClient.getClient().create(IApiInterface.class);
        // Both callbacks do the same thing, so a failed or rejected logoff request still signs the
        // driver out on this device.
        client.logoffDriver("LogoffDriver", driver.getDriverId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                finishLogOff();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                finishLogOff();
            }
        });
    }

    private void finishLogOff() {
        // Clearing the driver also removes it from preferences, so the next SignIn shows the form
        // instead of jumping to MainActivity.
        AppController.setmLoginDriver(null);
        AppController.refreshSession();
        mActivity.stopService(new Intent(mActivity, PostService.class));
        mActivity.startActivity(new Intent(mActivity, SignIn.class));
        // Finishing MainActivity means Back from SignIn does not return to the signed-out screen.
        mActivity.finish();
    }
}
