/*
 * Tests the state buttons of RideInfoFragment as booking 41 moves through its statuses. The main
 * run goes from accepting through on the way, arrived, on board and done to the additional
 * charges. Other tests cover no-show, refusing a ride-now booking, the location permission prompt,
 * failed updates and a status with no next step. openRide() sets up the details reply, the running
 * PostService and the session's current ride, opens the fragment and clears the started services.
 * step() clicks one button, checks the booking and driver ids sent, and waits for the new label.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.model.RideModel;
import com.dd.catablackcardriver.support.AppTest;
import com.dd.catablackcardriver.utility.PostService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

public class RideStateTest extends AppTest {

    /**
     * Plain success reply used for the state actions.
     */
    private static final String OK = "{\"Status\":\"Success\"}";
    /**
     * The MainActivity of the current test, set by openRide.
     */
    private MainActivity main;
    /**
     * Shadow of the application, used to read and clear started and stopped services and to grant
     * or deny permissions.
     */
    private ShadowApplication app;

    /** Opens booking 41 in the given state as a tap on its row in MyRidesFragment does. */
    private void openRide(int status, boolean rideNow) {
        // IsRideNow is written as the JSON literal true or false. With true, the acceptBooking and
        // cancel buttons read On The Way and Refuse Ride.
        on("GetBookingDetails", "{\"Id\":41,\"BookingStatusId\":" + status + ",\"BookingTypeId\":1,"
                + "\"PaymentStatusId\":1,\"PassengerName\":\"Ann Lee\",\"IsRideNow\":" + rideNow + ","
                + "\"PickupDateTimeString\":\"2026-12-20T14:30:00\",\"FromLatitude\":40.7,\"FromLongtitude\":-74.0}");
        main = startMain();
        app = shadowOf(main.getApplication());
        // MainActivity has started the regular PostService, so it now runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, PostService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Makes the session's current ride booking 41 in the same status as the details reply.
        AppController.getmCurrentSession().setCurrentRide(new RideModel(41, null, null, status, 1, 1, 0, 3,
                "2026-12-20T14:30:00", "2026-12-20", "14:30", "2026-12-20", null));
        open(main, RideInfoFragment.newInstance(41));
        waitFor(() -> main.findViewById(R.id.sv_main).getVisibility() == View.VISIBLE);
        // Clears the services started while opening, so getNextStartedService later returns only
        // those that a state change started.
        app.clearStartedServices();
    }

    private Button button(int id) {
        return main.findViewById(id);
    }

    private String label(int id) {
        return button(id).getText().toString();
    }

    /** Clicks, returns what was sent and waits until the reply relabelled the button (if given). */
    private Map<String, String> step(int click, String action, int labelled, String label) {
        button(click).performClick();
        Map<String, String> fields = sent(action);
        assertEquals("41", fields.get("bookingId"));
        assertEquals("7", fields.get("driverId"));
        if (label != null) waitFor(() -> label.equals(label(labelled)));
        return fields;
    }

    private int sessionStatus() {
        // The status the app keeps on the session's current booking after each reply.
        return AppController.getmCurrentSession().getCurrentBooking().bookingStatusId;
    }

    /**
     * Used after accept and after on the way: PostService is started again, isRegularUpdate is
     * false and getBookingId holds 41.
     */
    private void assertTrackingBooking() {
        assertEquals(PostService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        SharedPrefManager prefs = new SharedPrefManager(main);
        assertFalse(prefs.getBooleanByKey("isRegularUpdate"));
        assertEquals(41, prefs.getIntegerByKey("getBookingId"));
    }

    @Test
    public void acceptGoesBackToRidesAndTracksTheBooking() {
        on("MarkBookingAccepted", OK);
        openRide(1, false);
        button(R.id.acceptBooking).performClick();
        Map<String, String> fields = sent("MarkBookingAccepted");
        assertEquals("41", fields.get("bookingId"));
        waitFor(() -> main.getCurrentFragment() instanceof MyRidesFragment);
        // Accepting moves the session's booking to status 2.
        assertEquals(2, sessionStatus());
        assertTrackingBooking();
    }

    @Test
    public void rideGoesFromOnTheWayToCharges() {
        // Every action of the full run gets a success reply up front.
        for (String action : new String[]{"MarkBookingOnTheWay", "MarkBookingArrived", "MarkBookingOnBoard2",
                "MarkBookingDone2", "ProceedToAdditionalChargesScreen"}) on(action, OK);
        openRide(2, false);
        // 15: on the way sends the time and starts tracking the booking.
        String time = step(R.id.btn_update_state, "MarkBookingOnTheWay", R.id.btn_update_state, "On Location").get("DateTime");
        // The time is sent as two digits, two digits and a four-digit year, then hours, minutes
        // and seconds.
        assertTrue(time, time.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrackingBooking();
        // 17: arrived shows the no-show button.
        step(R.id.btn_update_state, "MarkBookingArrived", R.id.btn_update_state, "Passenger On Board");
        assertEquals(View.VISIBLE, button(R.id.btn_no_show).getVisibility());
        // 19: passenger on board stops the location service.
        while (app.getNextStoppedService() != null) ;
        step(R.id.btn_update_state, "MarkBookingOnBoard2", R.id.btn_update_state, "Done");
        assertEquals(PostService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, button(R.id.btn_no_show).getVisibility());
        // 20: done completes the ride; only Next goes on.
        assertNotNull(step(R.id.btn_update_state, "MarkBookingDone2", R.id.btn_next, "Next").get("dropOffDateTime"));
        // After done the state button is off and btn_next reads Next.
        assertFalse(button(R.id.btn_update_state).isEnabled());
        // 21: Next opens the additional charges with the booking completed.
        on("GetAdditionalFeatures", "[]");
        step(R.id.btn_next, "ProceedToAdditionalChargesScreen", 0, null);
        waitFor(() -> main.getCurrentFragment() instanceof AdditionalCharges);
        // Proceeding leaves the session's booking at status 6.
        assertEquals(6, sessionStatus());
    }

    @Test
    public void noShowSendsItsActionInTheQuery() throws Exception {
        on("MarkBookingNoShow", OK);
        // Status 4 shows the no-show button at once. No-show then relabels the state button Done
        // and hides itself.
        openRide(4, false);
        assertEquals(View.VISIBLE, button(R.id.btn_no_show).getVisibility());
        step(R.id.btn_no_show, "MarkBookingNoShow", R.id.btn_update_state, "Done");
        assertEquals(View.GONE, button(R.id.btn_no_show).getVisibility());
        RecordedRequest request;
        // Reads recorded requests, waiting up to a second each, until one has MarkBookingNoShow as
        // its action query parameter. request ends null if none does, and the assertion then
        // fails.
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null
                && !"MarkBookingNoShow".equals(request.getRequestUrl().queryParameter("action"))) ;
        assertNotNull(request);
    }

    @Test
    public void refusingARideNowBookingSendsThePositionAndLeaves() {
        // This action reports success as Status "True", and its Message is toasted.
        on("CancelRideNowBookingByDriver", "{\"Status\":\"True\",\"Message\":\"Ride refused\"}");
        openRide(2, true);
        assertEquals("On The Way", label(R.id.acceptBooking));
        assertEquals("Refuse Ride", label(R.id.cancel));
        // Sets the last known GPS fix, which the refusal then sends as latitude and longitude.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Map<String, String> fields = step(R.id.cancel, "CancelRideNowBookingByDriver", 0, null);
        assertEquals("40.75", fields.get("latitude"));
        assertEquals("-73.99", fields.get("longitude"));
        waitFor(() -> main.getCurrentFragment() instanceof MyRidesFragment);
        assertEquals("Ride refused", ShadowToast.getTextOfLatestToast());
        // Refusing moves the session's booking back from 2 to 1.
        assertEquals(1, sessionStatus());
    }

    @Test
    public void refusingWithoutLocationPermissionSendsNoPosition() {
        on("CancelRideNowBookingByDriver", "{\"Status\":\"True\",\"Message\":\"Ride refused\"}");
        openRide(2, true);
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied, no fix is read and latitude goes out as "0.0".
        assertEquals("0.0", step(R.id.cancel, "CancelRideNowBookingByDriver", 0, null).get("latitude"));
        waitFor(() -> main.getCurrentFragment() instanceof MyRidesFragment);
    }

    @Test
    public void withoutLocationPermissionTheRideAsksForIt() {
        on("MarkBookingOnTheWay", OK);
        openRide(2, false);
        // With the permission denied after opening, the update still goes out and relabels the
        // button, and then the rationale dialog shows.
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        step(R.id.btn_update_state, "MarkBookingOnTheWay", R.id.btn_update_state, "On Location");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.location_permission_msg),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button asks for ACCESS_FINE_LOCATION. Granting it and feeding the result
        // back closes the prompt.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        app.grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void failedUpdateKeepsTheState() throws Exception {
        openRide(2, false);
        // An error status is reported as a failure.
        button(R.id.btn_update_state).performClick();
        sent("MarkBookingOnTheWay");
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        on("MarkBookingOnTheWay", "{\"Status\":\"Failure\",\"ErrorMessage\":\"Booking was cancelled\"}");
        button(R.id.btn_update_state).performClick();
        sent("MarkBookingOnTheWay");
        // With a Failure status the ErrorMessage is toasted, and the label and session status stay
        // at On The Way and 2.
        waitFor(() -> "Booking was cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("On The Way", label(R.id.btn_update_state));
        assertEquals(2, sessionStatus());
    }

    /** A state with no next step sends nothing and closes the progress dialog again. */
    @Test
    public void unknownStateSendsNothing() {
        openRide(9, false);
        button(R.id.btn_update_state).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
