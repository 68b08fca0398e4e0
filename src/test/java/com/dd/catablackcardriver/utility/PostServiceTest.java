/*
 * Runs PostService under Robolectric, feeds it one simulated GPS fix and checks, through the
 * requests that AppTest's mock server records, which upload each mode makes. In booking mode it
 * sends SaveDriverGPS with the stored booking id. In regular mode it sends
 * UpdateDriverCurrentLocation with the signed-in driver's id. startWithFix writes the mode and the
 * booking to SharedPrefManager before the service is created, then delivers the fix.
 */
package com.dd.catablackcardriver.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.support.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Map;

public class PostServiceTest extends AppTest {

    private ServiceController<PostService> service;

    /** Starts the service as GpsServiceHelper does, in the given mode, for booking 41 (stored only). */
    private void startWithFix(boolean regular) {
        signedInDriver();
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefManager prefs = new SharedPrefManager(context);
        // Both values are stored before the service is built and started, so they are already in
        // place when it starts.
        prefs.setVal(regular, "isRegularUpdate");
        prefs.setVal(41, "getBookingId");
        service = Robolectric.buildService(PostService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        // The fix is simulated only after startCommand, so that listeners registered with the
        // LocationManager during start receive it. idle() then runs the work posted to the main
        // looper.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @After
    public void stopService() {
        // Destroys the service a test started, unless that test already did so and cleared the
        // field.
        if (service != null) service.destroy();
    }

    @Test
    public void bookingModeUploadsEachFixWithTheBooking() throws Exception {
        startWithFix(false);
        Map<String, String> fields = sent("SaveDriverGPS");
        assertEquals("41", fields.get("bookingId"));
        // driverPositions arrives as a JSON array in text form, and its first point must carry the
        // fix's coordinates unchanged.
        JSONObject point = new JSONArray(fields.get("driverPositions")).getJSONObject(0);
        assertEquals(40.75, point.getDouble("latitude"), 0);
        assertEquals(-73.99, point.getDouble("longitude"), 0);
        assertNull(lastSent("UpdateDriverCurrentLocation"));
        // Once stopped, the service no longer keeps the CPU awake.
        service.destroy();
        service = null;
        // getLatestWakeLock is the most recent wake lock created during this test.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void regularModeSendsTheDriverPositionOnItsTimer() {
        startWithFix(true);
        // The first upload runs on PostService's java.util.Timer 2 s after the first fix.
        assertNull(lastSent("UpdateDriverCurrentLocation"));
        Map<String, String> fields = sent("UpdateDriverCurrentLocation");
        // "7" is the DriverId that signedInDriver sets.
        assertEquals("7", fields.get("driverId"));
        assertEquals("40.75", fields.get("latitude"));
        assertEquals("-73.99", fields.get("longitude"));
        assertNull(lastSent("SaveDriverGPS"));
    }
}
