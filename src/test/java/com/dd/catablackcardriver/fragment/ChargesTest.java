/*
 * Tests the AdditionalCharges screen for an hourly booking. On opening, the screen asks the server
 * for extra features and for the extra-minutes charge. Every field edit changes a running total,
 * and a miles entry triggers a lookup that sends only the miles over 54. Proceeding copies the
 * amounts into the session's PriceModel and opens UseCreditCard. Going back sends the chosen
 * minutes again and rebuilds the total from the fields.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.PriceModel;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class ChargesTest extends AppTest {

    /** Jobs 30 + 31, and GenericTextWatcher's running total (amounts add, discount subtracts, miles over 54 priced). */
    @Test
    public void chargesKeepRunningTotalAndProceedToPayment() {
        on("GetAdditionalFeatures", "[{\"Id\":1,\"FeatureName\":\"Bodyguard\",\"IsActive\":true}]");
        on("updateExtraHours", "{\"Status\":\"Success\",\"ExtraMinutesTravelledCharges\":12.5,\"VechilehourlyFee\":95}");
        on("GetExtraMileTraveledCharges", "{\"Status\":\"Success\",\"TotalExtraMileTraveledCharges\":8}");
        BookingModel booking = new BookingModel();
        booking.bookingId = 42;
        booking.bookingTypeId = 2; // hourly: extra time is priced by the server
        AppController.getmCurrentSession().setCurrentBooking(booking);
        MainActivity activity = startMain();
        open(activity, new AdditionalCharges());
        View root = activity.getCurrentFragment().getView();
        TextView total = root.findViewById(R.id.totalcharges);

        // The opening call sends 0 extra minutes, and its reply of 12.5 fills the extra-time
        // field.
        assertEquals("0.0", sent("updateExtraHours").get("extraHours"));
        waitFor(() -> text(root, R.id.extratime).equals("12.5"));
        waitFor(() -> root.findViewById(R.id.ll_bodyguard).getVisibility() == View.VISIBLE);

        type(root, R.id.toll, "20");
        type(root, R.id.extrastop, "5");
        type(root, R.id.discount, "2.5");
        type(root, R.id.et_bodyguard_rate, "10");
        // 20 toll + 5 stop − 2.5 discount + 10 bodyguard + 12.5 extra time = 45.
        assertEquals("Total additional charges: $45.00", total.getText().toString());
        type(root, R.id.extrahours, "2"); // at the hourly fee of 95
        // 2 hours at 95 adds 190, so 45 + 190 = 235.
        assertEquals("Total additional charges: $235.00", total.getText().toString());

        type(root, R.id.totalmiles, "70");
        // 70 miles minus the 54 free miles leaves 16 sent. The reply of 8 brings the total to 243.
        assertEquals("16.0", sent("GetExtraMileTraveledCharges").get("totalMilesTraveled"));
        waitFor(() -> total.getText().toString().equals("Total additional charges: $243.00"));
        type(root, R.id.totalmiles, "50"); // 54 miles and under are free: the charge is taken out
        assertEquals("Total additional charges: $235.00", total.getText().toString());
        type(root, R.id.totalmiles, "70");
        waitFor(() -> total.getText().toString().equals("Total additional charges: $243.00"));

        Spinner minutes = root.findViewById(R.id.spinner_extratime);
        on("updateExtraHours", "{\"Status\":\"Success\",\"ExtraMinutesTravelledCharges\":20}");
        minutes.setSelection(2);
        // Spinner position 2 sends 15 minutes. The reply of 20 replaces 12.5, so 243 − 12.5 + 20 =
        // 250.5.
        waitFor(() -> text(root, R.id.extratime).equals("20.0"));
        assertEquals("15.0", lastSent("updateExtraHours").get("extraHours"));
        assertEquals("42", lastSent("updateExtraHours").get("bookingId"));
        assertEquals("Total additional charges: $250.50", total.getText().toString());
        // Going back to no extra minutes sends 0 and takes the charge out.
        on("updateExtraHours", "{\"Status\":\"Success\",\"ExtraMinutesTravelledCharges\":0}");
        minutes.setSelection(0);
        waitFor(() -> text(root, R.id.extratime).equals("0.0"));
        assertEquals("0.0", lastSent("updateExtraHours").get("extraHours"));
        // Sending 0 minutes gets a 0 reply, which takes the 20 out: 250.5 − 20 = 230.5.
        assertEquals("Total additional charges: $230.50", total.getText().toString());
        on("updateExtraHours", "{\"Status\":\"Success\",\"ExtraMinutesTravelledCharges\":20}");
        minutes.setSelection(2);
        waitFor(() -> text(root, R.id.extratime).equals("20.0"));

        root.findViewById(R.id.proceedtopaymemt).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof UseCreditCard);
        PriceModel price = AppController.getmCurrentSession().getCurrentPrice();
        assertEquals(20, price.getAmountForToll(), 0);
        assertEquals(5, price.getExtraStops(), 0);
        assertEquals(2.5, price.getDiscount(), 0);
        assertEquals(10, price.getAdditionalBodyguardCharges(), 0);
        assertEquals(20, price.getExtraTime(), 0);
        assertEquals(2, price.getExtraHour(), 0);
        assertEquals(95, price.getHourlyFee(), 0);
        assertEquals(8, price.getMilesTraveledCharges(), 0);
        // The stored additional amount equals the displayed total of 250.5.
        assertEquals(250.5, price.getAdditionalAmount(), 0);

        // Back on the charges, the start call sends the chosen minutes again, the total still
        // matches the fields, a new miles lookup replaces the stored charge, and going on copies
        // the total again.
        Map<String, String> before = lastSent("updateExtraHours");
        activity.onBackPressed();
        // The map is compared by reference, so the wait ends once a new request has been recorded.
        waitFor(() -> lastSent("updateExtraHours") != before);
        assertEquals("15.0", lastSent("updateExtraHours").get("extraHours"));
        idle();
        View back = activity.getCurrentFragment().getView();
        assertEquals("20", text(back, R.id.toll));
        assertEquals("20.0", text(back, R.id.extratime));
        assertEquals("Total additional charges: $250.50", text(back, R.id.totalcharges));
        Map<String, String> lookup = lastSent("GetExtraMileTraveledCharges");
        // 60 miles sends 6. The stub answers 8 again, and the total stays 250.5 rather than 258.5,
        // which shows the new charge replaced the old one.
        type(back, R.id.totalmiles, "60");
        waitFor(() -> lastSent("GetExtraMileTraveledCharges") != lookup);
        idle();
        assertEquals("Total additional charges: $250.50", text(back, R.id.totalcharges));
        back.findViewById(R.id.proceedtopaymemt).performClick();
        idle();
        assertEquals(250.5, AppController.getmCurrentSession().getCurrentPrice().getAdditionalAmount(), 0);
    }

    /** Failed lookups close their progress, and a refused miles lookup leaves no charge behind. */
    @Test
    public void failedLookupsCloseTheirProgressAndKeepTheTotal() {
        BookingModel booking = new BookingModel();
        booking.bookingId = 42;
        booking.bookingTypeId = 2;
        AppController.getmCurrentSession().setCurrentBooking(booking);
        MainActivity activity = startMain();
        open(activity, new AdditionalCharges());
        View root = activity.getCurrentFragment().getView();
        TextView total = root.findViewById(R.id.totalcharges);
        // No reply is set, so each call is answered with an error status.
        sent("updateExtraHours");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(root, R.id.totalmiles, "70");
        sent("GetExtraMileTraveledCharges");
        // The failed miles lookup must hide its own progress bar.
        waitFor(() -> root.findViewById(R.id.pb_total_miles).getVisibility() == View.GONE);

        on("GetExtraMileTraveledCharges", "{\"Status\":\"Success\",\"TotalExtraMileTraveledCharges\":8}");
        type(root, R.id.totalmiles, "71");
        waitFor(() -> total.getText().toString().equals("Total additional charges: $8.00"));
        on("GetExtraMileTraveledCharges", "{\"Status\":\"Failure\"}");
        type(root, R.id.totalmiles, "72");
        // A Failure reply removes the 8 charged before, so the total returns to 0.
        waitFor(() -> total.getText().toString().equals("Total additional charges: $0.00"));
        on("GetExtraMileTraveledCharges", "{\"Status\":\"Success\",\"TotalExtraMileTraveledCharges\":8}");
        type(root, R.id.totalmiles, "73");
        waitFor(() -> total.getText().toString().equals("Total additional charges: $8.00"));
    }

    /**
     * Runs queued work after the edit, so text watchers and posted updates have run before the
     * next assertion.
     */
    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
