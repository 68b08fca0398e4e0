package com.dd.catablackcardriver.common;

import android.app.Application;

import androidx.fragment.app.FragmentManager;

import com.dd.catablackcardriver.model.SessionModel;
import com.dd.catablackcardriver.model.UserModel;

/**
 * Holds the logged-in driver and the current session. The driver is also stored in shared
 * preferences under "getDriverForSp" and restored when the process starts.
 */
public class AppController extends Application {
    private static final String DRIVER_KEY = "getDriverForSp";

    private static AppController sInstance;
    private static UserModel mLoginDriver;
    private static SessionModel mCurrentSession = new SessionModel();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Screens such as AddCreditCard look their views up through the activity, so the old
        // fragment's view must be gone before the next one is created, as before fragment 1.3.
        FragmentManager.enableNewStateManager(false);
        mCurrentSession = new SessionModel();
        mLoginDriver = new SharedPrefManager(this).getObjectFromSharedPref(DRIVER_KEY, UserModel.class);
    }

    public static UserModel getmLoginDriver() {
        return mLoginDriver;
    }

    /**
     * Sets and stores the driver; null logs out and removes the stored copy.
     */
    public static void setmLoginDriver(UserModel driver) {
        mLoginDriver = driver;
        if (sInstance == null)
            return;
        SharedPrefManager prefs = new SharedPrefManager(sInstance);
        if (driver == null)
            prefs.removeKey(DRIVER_KEY);
        else
            prefs.saveObjectInSharedPref(driver, DRIVER_KEY);
    }

    public static SessionModel getmCurrentSession() {
        return mCurrentSession;
    }

    /**
     * Drops the current ride, booking, price and card.
     */
    public static void refreshSession() {
        mCurrentSession = new SessionModel();
    }
}
