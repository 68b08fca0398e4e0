/*
 * Tests the ride details screen, RideInfoFragment, reached by tapping the arrow on the only
 * pending ride in the rides list. details() builds the GetBookingDetails reply for booking 41 in a
 * chosen status. openRide() drives the tap and waits for the booking number. tap() returns the
 * intent a click started. Each test then checks the shown fields, the bottom button for that
 * status, the map, navigation and dial intents, or the texting dialog and its errors.
 */
package com.dd.catablackcardriver.fragment;

import static com.dd.catablackcardriver.fragment.MyRidesTest.pending;
import static com.dd.catablackcardriver.fragment.MyRidesTest.row;
import static com.dd.catablackcardriver.fragment.MyRidesTest.rowText;
import static com.dd.catablackcardriver.fragment.MyRidesTest.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RideInfoTest extends AppTest {


    /**
     * AppController's session is reset before every test, so a booking or ride set by another test
     * is not seen here.
     */
    @Before
    public void freshSession() {
        AppController.refreshSession();
    }

    /** Booking 41 with these status and payment ids, as GetBookingDetails sends it. */
    private static String details(int status, int payment) {
        // The coordinates are exact binary fractions, so they print unchanged in the URIs asserted
        // below. The null fields check that missing values are handled.
        return "{\"Id\":41,\"BookingStatusId\":" + status + ",\"BookingTypeId\":1,\"PaymentStatusId\":" + payment
                + ",\"VehicleType\":\"Sedan\",\"PassengerName\":\"Ann Lee\",\"PassengerPhone\":\"+15550001111\","
                + "\"PickupDateTimeString\":\"2026-12-20T14:30:00\",\"NumberOfPassenger\":2,\"IsArrival\":null,"
                + "\"FromLocationName\":\"Hotel\",\"FromLocationAddress\":\"5 Main St\",\"FromLatitude\":40.5,"
                + "\"FromLongtitude\":-74.25,\"ToLocationName\":\"Airport\",\"ToLocationAddress\":\"1 Terminal Rd\","
                + "\"ToLatitude\":40.75,\"ToLongitude\":-73.5,\"Stops\":null,\"ContactPassengerLastName\":null}";
    }

    /** The driver taps the pending ride's arrow and waits for its details. */
    private void openRide(String details) {
        // The rides list gets one pending row for booking 41, built by MyRidesTest's helpers.
        on("GetRideNowPendingBookings", pending(row(41, 1, 1)));
        on("GetBookingDetails", details);
        activity = startMain();
        waitFor(() -> "Hotel 41".equals(rowText(activity, 0, R.id.from)));
        rowView(activity, 0, R.id.next).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof RideInfoFragment);
        // The detail request carries the id as lower-case bookingid.
        assertEquals("41", sent("GetBookingDetails").get("bookingid"));
        waitFor(() -> "41".equals(text(R.id.bookNo)));
    }

    /**
     * Clicks the view and returns the intent it started, or null if it started none.
     */
    private Intent tap(int id) {
        click(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingRideShowsBooking() {
        openRide(details(2, 1));
        assertEquals("Ann Lee", text(R.id.p_name));
        assertEquals("Hotel\n5 Main St", text(R.id.pickuploc));
        assertEquals("Airport\n1 Terminal Rd", text(R.id.drop_off_location));
        assertEquals("Sedan", text(R.id.type_of_vehicle));
        // The contact last name is null in the reply and must not show up as the word null.
        assertFalse(text(R.id.addtional_name).contains("null")); // no contact person
    }

    @Test
    public void doneLeavesCancelledRide() {
        openRide(details(7, 1));
        // With status 7 the button reads Done, and Done goes back to the rides list.
        assertEquals("Done", text(R.id.btn_next));
        activity.findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof MyRidesFragment);
    }

    @Test
    public void viewMapNavigatesToPickup() {
        openRide(details(2, 1));
        // With status 2 the button reads View Map and starts turn-by-turn navigation to the pickup
        // point in Google Maps.
        assertEquals("View Map", text(R.id.btn_next));
        Intent nav = tap(R.id.btn_next);
        assertEquals("google.navigation:q=40.5,-74.25", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
    }

    @Test
    public void pickupAndDropOffOpenInMaps() {
        openRide(details(2, 1));
        // Pickup and drop-off open geo URIs at their coordinates, labelled with the location name.
        assertEquals("geo:40.5,-74.25?q=40.5,-74.25(Hotel)", tap(R.id.pickuploc).getDataString());
        assertEquals("geo:40.75,-73.5?q=40.75,-73.5(Airport)", tap(R.id.drop_off_location).getDataString());
    }

    @Test
    public void phoneRowDialsPassenger() {
        openRide(details(2, 1));
        Intent dial = tap(R.id.ll_phonenumber);
        // ACTION_DIAL only opens the dialer with the number filled in, without placing a call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550001111", dial.getDataString());
    }

    /** On the way, the driver texts the passenger from the prefilled dialog; returns that dialog. */
    private Dialog messageDialog() {
        // Status 3 is used here, where the messenger view opens the texting dialog.
        openRide(details(3, 1));
        activity.findViewById(R.id.tv_messenger).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void textingPassengerSendsPrefilledMessage() {
        Dialog dialog = messageDialog();
        String message = ((EditText) dialog.findViewById(R.id.et_message)).getText().toString();
        // The message is passed as the assertion text, so a failure shows what was prefilled.
        assertTrue(message, message.startsWith("Hello, this is your chauffeur") && message.contains("555-123-4567"));
        on("SendSMStoPassenger", "{\"Status\":\"Success\",\"ErrorCode\":null,\"ErrorMessage\":\"\","
                + "\"Message\":\"Message sent\",\"ErrorDetails\":\"\",\"Response\":{}}");
        dialog.findViewById(R.id.save).performClick();
        // The passenger id 31 does not come from the details reply, and the message goes out
        // exactly as prefilled.
        assertEquals("31", sent("SendSMStoPassenger").get("passengerId"));
        assertEquals(message, lastSent("SendSMStoPassenger").get("message"));
        waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
        // A success toasts the server's Message and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusedMessageAndFailedDetailsShowToasts() throws Exception {
        Dialog dialog = messageDialog();
        EditText field = dialog.findViewById(R.id.et_message);
        // An empty message is refused with a toast before any request is made.
        field.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Enter Message", ShadowToast.getTextOfLatestToast());
        assertNull(lastSent("SendSMStoPassenger"));

        // An error status stops the dialog's progress and keeps the dialog.
        field.setText("Running late");
        // No SendSMStoPassenger reply is set up yet, so this send fails. The dialog's spinner is
        // hidden and the dialog stays open for another try.
        dialog.findViewById(R.id.save).performClick();
        sent("SendSMStoPassenger");
        waitFor(() -> dialog.findViewById(R.id.pb_wait_dialog).getVisibility() == View.GONE);
        assertTrue(dialog.isShowing());

        // With error code 4 the toast shows a fixed phone-number text, not the ErrorMessage "x".
        on("SendSMStoPassenger", "{\"Status\":\"Failure\",\"ErrorCode\":4,\"ErrorMessage\":\"x\","
                + "\"Message\":\"null\",\"ErrorDetails\":\"\",\"Response\":{}}");
        field.setText("Running late");
        dialog.findViewById(R.id.save).performClick();
        waitFor(() -> "The passenger phone number is not valid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // A null details reply is reported as no internet connection when booking 41 is opened
        // again.
        on("GetBookingDetails", null);
        open(activity, RideInfoFragment.newInstance(41));
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
    }
}
