package com.dd.catablackcardriver.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.dd.catablackcardriver.common.SharedPrefManager;

/**
 * Starts and checks PostService, the foreground location service.
 */
public class GpsServiceHelper {

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the mode under "isRegularUpdate" and starts PostService in the foreground. PostService
     * reads the mode only in onCreate, so a running instance is stopped first to take the new
     * mode. Returns false, without starting anything, when location cannot be obtained.
     */
    public static boolean startService(Context context, LocationProvider locationProvider, boolean isRegularUpdate) {
        if (locationProvider == null || !locationProvider.canGetLocation()) {
            return false;
        }
        new SharedPrefManager(context).setVal(isRegularUpdate, "isRegularUpdate");

        Intent serviceIntent = new Intent(context, PostService.class);
        if (isMyServiceRunning(PostService.class, context)) {
            context.stopService(serviceIntent);
        }
        try {
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (RuntimeException e) {
            // e.g. IllegalStateException when the app may not start a service from the background
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
