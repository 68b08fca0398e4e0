package com.dd.catablackcardriver.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;

/**
 * Delivers location fixes to a Play services LocationListener from construction until
 * stopLocationUpdates. The fixes come from the platform LocationManager (GPS and network
 * providers) rather than the fused provider, so they also arrive where Play services do not run.
 */
public class FusedProvider {

    private static final long UPDATE_INTERVAL = 0;
    private static final float MIN_DISPLACEMENT = 0;

    private final Context mContext;
    private final LocationListener mListener;
    private LocationManager mLocationManager;

    /**
     * Hands each platform fix on to the Play services listener.
     */
    private final android.location.LocationListener mPlatformListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                mListener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public FusedProvider(Context context, LocationListener listener) {
        this.mContext = context;
        this.mListener = listener;
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        UPDATE_INTERVAL, MIN_DISPLACEMENT, mPlatformListener, Looper.getMainLooper());
            }
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        UPDATE_INTERVAL, MIN_DISPLACEMENT, mPlatformListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopLocationUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mPlatformListener);
        }
    }
}
