package com.dd.catablackcardriver.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Wraps the platform LocationManager. At construction it checks whether the GPS or network
 * provider is on and, with location permission, requests updates for the given listener, or for
 * itself when none is given (then the latest fix is kept here).
 */
public class LocationProvider implements LocationListener {

    // Every fix is delivered: no minimum time or distance between updates.
    private static final long MIN_TIME_BW_UPDATES = 0;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    /**
     * True when the GPS or the network provider is enabled. Read directly by UiHelpers.
     */
    public boolean canGetLocation;

    private final Context mContext;
    private final LocationListener mListener;
    private LocationManager locationManager;
    private Location location;

    public LocationProvider(Context context) {
        this(context, null);
    }

    public LocationProvider(Context context, LocationListener listener) {
        this.mContext = context;
        this.mListener = listener != null ? listener : this;
        getLocation();
    }

    private void getLocation() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            canGetLocation = false;
            return;
        }
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;

        if (!canGetLocation || !hasLocationPermission()) {
            return;
        }
        try {
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mListener, Looper.getMainLooper());
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mListener, Looper.getMainLooper());
            }
            location = getLastKnownLocation();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The GPS fix is preferred over the network one. Null without permission or without any fix.
     */
    private Location getLastKnownLocation() {
        if (locationManager == null || !hasLocationPermission()) {
            return null;
        }
        try {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                return gpsLocation;
            }
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * Latitude of the latest fix, or 0 when none is known.
     */
    public double getLatitude() {
        Location current = getCurrentLocation();
        return current != null ? current.getLatitude() : 0;
    }

    /**
     * Longitude of the latest fix, or 0 when none is known.
     */
    public double getLongitude() {
        Location current = getCurrentLocation();
        return current != null ? current.getLongitude() : 0;
    }

    /**
     * Fixes reach this object only when it is its own listener; otherwise (and before any fix)
     * the manager's last known location is read.
     */
    private Location getCurrentLocation() {
        if (mListener != this || location == null) {
            Location lastKnown = getLastKnownLocation();
            if (lastKnown != null) {
                location = lastKnown;
            }
        }
        return location;
    }

    /**
     * Stops the updates requested at construction. The last fix can still be read afterwards.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(mListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the driver to turn location on, through the shared GPS dialog of UiHelpers.
     */
    public void showSettingsAlert() {
        UiHelpers.buildAlertMessageNoGps(mContext);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.location = location;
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
}
