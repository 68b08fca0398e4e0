package com.dd.catablackcardriver.utility;

import android.content.Context;

import com.google.android.gms.location.LocationListener;

/**
 * Delivers location fixes to a Play services LocationListener from construction until
 * stopLocationUpdates. The fixes come from the platform providers through LocationProvider
 * rather than the fused provider, so they also arrive where Play services do not run.
 */
public class FusedProvider {

    private final LocationProvider mProvider;

    public FusedProvider(Context context, LocationListener listener) {
        mProvider = new LocationProvider(context, listener::onLocationChanged);
    }

    public void stopLocationUpdates() {
        mProvider.stopUsingGPS();
    }
}
