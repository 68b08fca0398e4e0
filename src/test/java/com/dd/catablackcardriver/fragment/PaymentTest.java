/*
 * Robolectric tests for the payment screens, which run PreviewBooking, then CompleteTransaction,
 * then Thankyou, then MyRidesFragment. Each test puts booking 42 (Sedan) and card 777 on the
 * current session through session() and opens a fragment on MainActivity. It then checks the shown
 * views, the form fields sent per action and the toasts. Both server calls,
 * GetBookingDetailsForDriverPreview and ChargeBooking, are tried with good replies, missing
 * replies and Failure status replies.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.CreditCardInfo;
import com.dd.catablackcardriver.model.PriceModel;
import com.dd.catablackcardriver.model.SessionModel;
import com.dd.catablackcardriver.support.AppTest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTest {


    /** Job 36: the preview rows, then Done opens the charge screen with the grand total and card. */
    @Test
    public void previewShowsFareAndDoneOpensCharge() {
        // TotalBasePrice 65 is 50 base plus 5 child seat plus 10 meet and greet. The 10 percent
        // promo of 65 gives the $6.50 asserted below, and 65 + 3 fee + 30 additional - 6.50 gives
        // the $91.50 total. The null gold discount takes nothing more off.
        on("GetBookingDetailsForDriverPreview", "{\"BasePrice\":50,\"ChildSeatPrice\":5,\"MeetNGreetPrice\":10,"
                + "\"TotalBasePrice\":65,\"ProcessingFee\":3,\"ExtraHourCharges\":0,\"PromoCodePercentage\":10,"
                + "\"goldenMemberShipDiscount\":null}");
        // The additional amount comes from the session's price, not the preview reply, and it
        // still shows as 30 after the reply has been applied.
        session().getCurrentPrice().setAdditionalAmount(30);
        open(new PreviewBooking());
        // 42 is the booking id that session() put on the session.
        assertEquals("42", sent("GetBookingDetailsForDriverPreview").get("bookingid"));
        // Done turns on only after a good preview reply, since the error paths in the next test
        // keep it off. Waiting on it means the price rows are filled before they are read.
        waitFor(() -> view(R.id.done).isEnabled());
        assertEquals("Sedan", text(R.id.tv_vehicle_name));
        assertEquals("$ 50.00", text(R.id.tv_price));
        assertEquals("$ 30.00", text(R.id.tv_additional_amount));
        assertEquals("$ 6.50", text(R.id.tv_promo_discount));
        assertEquals("$ 91.50", text(R.id.tv_total));

        // CompleteTransaction reads the same session price, so the total carries over as $91.50,
        // and 777 is the card set by session().
        click(R.id.done);
        assertTrue(activity.getCurrentFragment() instanceof CompleteTransaction);
        assertEquals("Total: $91.50", text(R.id.tv_total));
        assertEquals("Card: 777", text(R.id.tv_card));
    }

    /** Preview error paths: no booking sends nothing; an error status or a Status reply leaves Done off. */
    @Test
    public void previewWithoutPricesKeepsDoneDisabled() {
        // A refreshed session has no current booking, so opening the preview sends no request.
        AppController.refreshSession();
        open(new PreviewBooking());
        assertNull(lastSent("GetBookingDetailsForDriverPreview"));

        // Puts booking 42 back on the new session so the next open does send a request.
        session();
        // Reuses the running activity instead of starting a new one.
        open(activity, new PreviewBooking());
        // No preview reply is set up at this point. The request still goes out and ends in the
        // generic error toast, with the spinner hidden and Done still off.
        sent("GetBookingDetailsForDriverPreview");
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.pb_wait).getVisibility());
        assertFalse(view(R.id.done).isEnabled());

        // A Status reply shows the scroll view but carries no price fields, and Done must stay
        // off.
        on("GetBookingDetailsForDriverPreview", "{\"Status\":\"Failure\",\"ErrorMessage\":\"No booking\"}");
        open(activity, new PreviewBooking());
        waitFor(() -> view(R.id.sv_main).getVisibility() == View.VISIBLE);
        assertFalse(view(R.id.done).isEnabled());
    }

    /** Back on Thank-you also clears the screens behind it and shows the rides list. */
    @Test
    public void backOnThankyouGoesToRides() {
        // The back stack holds CompleteTransaction below Thankyou. After back it must be empty,
        // with the rides list on top.
        session();
        open(new CompleteTransaction());
        open(activity, new Thankyou());
        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof MyRidesFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Jobs 37 + 38: the charge sends the session's price and card; Thank-you shows the booking, then the rides list. */
    @Test
    public void chargeOpensThankyouThenRides() {
        on("ChargeBooking", "{\"Status\":\"Success\",\"Message\":\"Charged\"}");
        // Each price field set here goes out under another name: extraTime as waiting, extraStops
        // as extraStop, the bodyguard charge as additionalExecutiveProtectionCharges. The doubles
        // are sent as Java prints them, so 20 arrives as "20.0".
        PriceModel price = session().getCurrentPrice();
        price.setAmountForToll(20);
        price.setExtraStops(5);
        price.setExtraTime(20);
        price.setAdditionalBodyguardCharges(10);
        price.setDiscount(2.5);
        price.setExtraHour(2);
        price.setHourlyFee(95);
        open(new CompleteTransaction());
        click(R.id.btn_charge);
        Map<String, String> form = sent("ChargeBooking");
        assertEquals("42", form.get("bookingId"));
        assertEquals("20.0", form.get("amountForToll"));
        assertEquals("5.0", form.get("extraStop"));
        assertEquals("20.0", form.get("waiting"));
        assertEquals("10.0", form.get("additionalExecutiveProtectionCharges"));
        assertEquals("2.5", form.get("discount"));
        assertEquals("190.0", form.get("misc2")); // 2 extra hours at 95
        assertEquals("777", form.get("paymentProfileId"));

        // The success reply opens Thankyou asynchronously.
        waitFor(() -> activity.getCurrentFragment() instanceof Thankyou);
        assertEquals("Your booking no : 42", text(R.id.bookingnno));
        // A successful charge clears the current booking from the session.
        assertNull(AppController.getmCurrentSession().getCurrentBooking());
        click(R.id.continuemyrides);
        assertTrue(activity.getCurrentFragment() instanceof MyRidesFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Charging error paths: no reply, then the server's ErrorMessage; the screen stays for a retry. */
    @Test
    public void failedChargeIsToastedAndStays() {
        // With no ChargeBooking reply set up, the first charge ends in the generic toast.
        session();
        open(new CompleteTransaction());
        click(R.id.btn_charge);
        sent("ChargeBooking");
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));

        // With a Failure status the server's ErrorMessage is toasted as is, and the charge button
        // stays enabled for another try.
        on("ChargeBooking", "{\"Status\":\"Failure\",\"ErrorMessage\":\"Card declined\"}");
        click(R.id.btn_charge);
        waitFor(() -> "Card declined".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.getCurrentFragment() instanceof CompleteTransaction);
        assertTrue(view(R.id.btn_charge).isEnabled());
    }

    /**
     * Puts booking 42 and a card with id 777 on whatever session AppController holds now, and
     * returns that session. The card's 777 is shown on the charge screen and sent as
     * paymentProfileId. Call it again after refreshSession, since a fresh session starts without
     * them.
     */
    private static SessionModel session() {
        BookingModel booking = new BookingModel();
        booking.bookingId = 42;
        booking.vehicleType = "Sedan";
        SessionModel session = AppController.getmCurrentSession();
        session.setCurrentBooking(booking);
        session.setCurrentCreditCard(new CreditCardInfo(777, "", 9));
        return session;
    }

    /**
     * Starts a new MainActivity and keeps it in the inherited activity field that the view helpers
     * read, then opens the fragment on it. The two-argument open reuses an existing activity
     * instead.
     */
    private void open(BaseFragment fragment) {
        activity = startMain();
        open(activity, fragment);
    }
}
