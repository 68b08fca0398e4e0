/*
 * Tests the rides list that MainActivity shows at start. The pending tab is fetched with
 * GetRideNowPendingBookings, and the Accepted button fetches GetAcceptedBookings. MyRidesAdapter
 * turns the rows into a RecyclerView list. Deleting a row asks for confirmation and sends
 * DeleteCompeletedBookingByDriver. A failed fetch shows either an empty-list message or a toast.
 * Rows are built from JSON by row, and each test starts with a fresh session.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.adapter.MyRidesAdapter;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.model.RideModel;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class MyRidesTest extends AppTest {

    /** A ride row as both list actions send it (pending rows ignore the passenger keys). */
    static String row(int id, int status, int payment) {
        return "{\"Id\":" + id + ",\"ToLocationName\":\"Airport\",\"ToLocationAddress\":\"1 Terminal Rd\","
                + "\"FromLatitude\":40.5,\"FromLongtitude\":-74.25,\"FromLocationName\":\"Hotel " + id + "\","
                + "\"FromLocationAddress\":\"5 Main St\",\"BookingStatusId\":" + status + ",\"BookingTypeId\":1,"
                + "\"PaymentStatusId\":" + payment + ",\"SortOrder\":1,\"PassengerId\":31,"
                + "\"PickupDateString\":\"2026-12-20\",\"PickupTimeString\":\"14:30\","
                + "\"PickupDateTimeString\":\"2026-12-20T14:30:00\",\"PickupDate\":\"2026-12-20\",\"Stops\":null,"
                + "\"PassengerFirstName\":\"Ann\",\"PassengerLastName\":\"Lee\",\"PassengerEmail\":\"a@b.co\","
                + "\"PassengerContactNumber\":\"15550001111\",\"Status\":\"Paid\"}";
    }

    /**
     * Pending replies wrap the rows in a Status/Response object, while accepted replies are a bare
     * array.
     */
    static String pending(String rows) {
        return "{\"Status\":\"Success\",\"Response\":[" + rows + "]}";
    }

    /** The text of a view in the list's row at this position, or null while the row is not shown. */
    static String rowText(MainActivity a, int position, int id) {
        RecyclerView.ViewHolder holder = ((RecyclerView) a.findViewById(R.id.rv_myrides))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Has no null check, so it is called only after rowText has shown that the row is present.
     */
    static View rowView(MainActivity a, int position, int id) {
        return ((RecyclerView) a.findViewById(R.id.rv_myrides)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(id);
    }

    @Before
    public void freshSession() {
        // Each test starts from a new session, so a ride or booking left by another test cannot
        // change what the list requests or shows.
        AppController.refreshSession();
    }

    /** The pending tab shows first; then the driver taps Accepted. */
    private MainActivity acceptedTab(String rows) {
        on("GetRideNowPendingBookings", pending(row(41, 1, 1)));
        on("GetAcceptedBookings", "[" + rows + "]");
        MainActivity a = startMain();
        waitFor(() -> "Hotel 41".equals(rowText(a, 0, R.id.from)));
        a.findViewById(R.id.btn_accepted).performClick();
        assertEquals("7", sent("GetAcceptedBookings").get("driverId"));
        // The passenger name appears only on accepted rows, so it marks that the accepted list is
        // showing.
        waitFor(() -> "Name : Ann Lee".equals(rowText(a, 0, R.id.p_name)));
        return a;
    }

    @Test
    public void pendingTabListsPendingRides() {
        on("GetRideNowPendingBookings", pending(row(41, 1, 1)));
        MainActivity a = startMain();
        assertEquals("7", sent("GetRideNowPendingBookings").get("driverId"));
        waitFor(() -> "Hotel 41".equals(rowText(a, 0, R.id.from)));
        assertEquals("Airport", rowText(a, 0, R.id.to));
        assertEquals(View.GONE, rowView(a, 0, R.id.ll_accepted).getVisibility());
    }

    @Test
    public void acceptedTabListsRidesWithPassenger() {
        // With one stop, the row shows that stop as its destination under the "First Stop" header.
        MainActivity a = acceptedTab(row(51, 6, 2).replace("\"Stops\":null",
                "\"Stops\":[{\"LocationName\":\"Museum\",\"LocationAddress\":\"2 Art Ave\",\"Latitude\":40.7,\"Longitude\":-74}]"));
        // The accepted tab is styled as selected, though the pending fetch had rows.
        assertEquals(Color.WHITE, ((Button) a.findViewById(R.id.btn_accepted)).getCurrentTextColor());
        assertEquals("First Stop", rowText(a, 0, R.id.tol));
        assertEquals("Museum", rowText(a, 0, R.id.to));
        assertEquals("Hotel 51", rowText(a, 0, R.id.from));
        // The shown number gets a "+" prefix, while the dial intent below uses the raw digits.
        assertEquals("Number : +15550001111", rowText(a, 0, R.id.p_number));
        assertEquals("Status : Paid", rowText(a, 0, R.id.r_status));
        assertEquals(View.VISIBLE, rowView(a, 0, R.id.totalAmount).getVisibility());
        // Reloaded without its stop, the same row shows its "To" header again.
        on("GetAcceptedBookings", "[" + row(51, 6, 2) + "]");
        a.findViewById(R.id.btn_accepted).performClick();
        waitFor(() -> "Airport".equals(rowText(a, 0, R.id.to)));
        assertEquals("To", rowText(a, 0, R.id.tol));
    }

    @Test
    public void tappingPassengerNumberOpensDialer() {
        MainActivity a = acceptedTab(row(51, 6, 2));
        rowView(a, 0, R.id.p_number).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15550001111", dial.getDataString());
    }

    @Test
    public void deletingPaidRideRemovesItsRow() {
        // Ride 51 has status 6 and payment 2; ride 52 has status 5 and payment 1.
        MainActivity a = acceptedTab(row(51, 6, 2) + "," + row(52, 5, 1));
        // An error status is reported and keeps the row.
        rowView(a, 0, R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sent("DeleteCompeletedBookingByDriver");
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hotel 51", rowText(a, 0, R.id.from));
        // On success, the reply's ErrorMessage is the text that gets toasted.
        on("DeleteCompeletedBookingByDriver", "{\"Status\":\"Success\",\"ErrorMessage\":\"Ride deleted\"}");
        rowView(a, 0, R.id.cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("51", sent("DeleteCompeletedBookingByDriver").get("bookingId"));
        waitFor(() -> "Ride deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Once row 51 is removed, ride 52 moves to position 0 and is the only row left.
        waitFor(() -> "Hotel 52".equals(rowText(a, 0, R.id.from)));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_myrides)).getAdapter().getItemCount());
        // An unpaid ride on board cannot be deleted.
        assertEquals(View.GONE, rowView(a, 0, R.id.cancel).getVisibility());
    }

    /** Handing the adapter the list it already holds keeps the rows. */
    @Test
    public void adapterKeepsTheListHandedAgain() {
        // No RecyclerView is attached, so rows are only counted and never bound, and a null entry
        // is enough. Handing over the same list instance twice must not empty it.
        MyRidesAdapter adapter = new MyRidesAdapter(RuntimeEnvironment.getApplication(), null);
        ArrayList<RideModel> rides = new ArrayList<>();
        rides.add(null);
        adapter.setData(rides, R.id.btn_pending);
        adapter.setData(rides, R.id.btn_pending);
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void failedFetchesShowNoRidesOrNoInternet() throws Exception {
        // A Failure reply on the pending tab shows the "No pending rides" text.
        on("GetRideNowPendingBookings", "{\"Status\":\"Failure\",\"ErrorMessage\":\"Busy\"}");
        MainActivity a = startMain();
        TextView none = a.findViewById(R.id.tv_no_rides);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No pending rides", none.getText().toString());

        // After shutdown the accepted fetch cannot connect, and the failure is toasted.
        server.shutdown();
        a.findViewById(R.id.btn_accepted).performClick();
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
    }
}
