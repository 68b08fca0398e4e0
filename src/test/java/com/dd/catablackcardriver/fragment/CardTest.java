/*
 * Tests the card screens. UseCreditCard fetches the passenger's card for the session ride and
 * shows either the card block or the add-card block. AddCreditCard validates its form and sends
 * AddNewCreditCard when there is no session card, or UpdateExistingCreditCardInfoOfPassenger when
 * there is one. A card.io scan result fills the form, and DateHelper converts expiry text into
 * server dates. Replies are stubbed with on(...), and an unstubbed call fails with an HTTP 404
 * that the screens toast.
 */
package com.dd.catablackcardriver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.model.CreditCardInfo;
import com.dd.catablackcardriver.model.RideModel;
import com.dd.catablackcardriver.support.AppTest;
import com.dd.catablackcardriver.utility.DateHelper;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CardTest extends AppTest {

    /**
     * One stored card. Id 9 becomes the credit card id, ANetPaymentProfileId 777 the payment
     * profile id, and the masked number is what the screen shows.
     */
    private static final String CARD = "[{\"Id\":9,\"CardType\":\"Visa\",\"CreditCardMasked\":\"XXXX1111\","
                + "\"ExpirationDateTimeString\":\"03/35\",\"ANetPaymentProfileId\":777}]";

    /** Job 32: the passenger's card is shown and kept in the session; without one, the add-card block. */
    @Test
    public void passengerCardIsShownOrAddBlock() throws Exception {
        on("GetCreditCardInfoByPassengerId", CARD);
        // The ride must be in the session before the screen opens, since its passenger id 55 is
        // what the fetch sends.
        ride();
        activity = startMain();
        open(activity, new UseCreditCard());
        assertEquals("55", sent("GetCreditCardInfoByPassengerId").get("passengerId"));
        waitFor(() -> view(R.id.parentCreditCard).getVisibility() == View.VISIBLE);
        assertEquals("Card number: XXXX1111", text(R.id.cardno));
        assertEquals("Visa", text(R.id.cardtype));
        CreditCardInfo card = AppController.getmCurrentSession().getCurrentCreditCard();
        assertEquals(777, card.getPaymentProfileId());
        assertEquals(9, card.getCreditCardId());

        // An empty array means no card, so the add-card block shows and the card block is hidden.
        on("GetCreditCardInfoByPassengerId", "[]");
        open(activity, new UseCreditCard());
        waitFor(() -> view(R.id.addcardview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.parentCreditCard).getVisibility());

        // A failed fetch is still reported after the driver has left the screen.
        server.shutdown();
        // The fragment is added and then popped at once, so it is gone before its failed fetch
        // returns. The toast must still appear.
        activity.replaceFragment(new UseCreditCard(), true);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Jobs 33 (replace the session card) and 34 (card type). */
    @Test
    public void sessionCardIsReplaced() {
        on("GetCreditCardInfoByPassengerId", CARD);
        fromCardScreen(R.id.parentCreditCard, R.id.replacecreditcard);
        fill("Ann Lee", "4111 1111 1111 1111");
        click(R.id.master);
        // The chosen type's parent row takes the Unselected colour, and Visa's row must differ
        // from it.
        int selected = activity.getColor(R.color.Unselected);
        assertEquals(selected, ((ColorDrawable) ((View) view(R.id.master).getParent()).getBackground()).getColor());
        assertTrue(selected != ((ColorDrawable) ((View) view(R.id.visa).getParent()).getBackground()).getColor());
        // An error status is reported and the form stays.
        click(R.id.addcard);
        sent("UpdateExistingCreditCardInfoOfPassenger");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));
        assertTrue(activity.getCurrentFragment() instanceof AddCreditCard);
        on("UpdateExistingCreditCardInfoOfPassenger", "{\"CustomerProfileId\":\"c1\",\"PaymentProfileId\":\"p1\"}");
        click(R.id.addcard);
        Map<String, String> form = sent("UpdateExistingCreditCardInfoOfPassenger");
        // The id 9 comes from the CARD reply that the card screen stored in the session.
        assertEquals("9", form.get("passengerCreditCardId"));
        assertEquals("55", form.get("passengerId"));
        assertEquals("MasterCard", form.get("cardType"));
        // "Ann Lee" is split at the space into first and last name.
        assertEquals("Ann", form.get("firstName"));
        assertEquals("Lee", form.get("lastName"));
        waitFor(() -> !(activity.getCurrentFragment() instanceof AddCreditCard));
        assertEquals("Card saved", ShadowToast.getTextOfLatestToast());
    }

    /** Job 33: without a session card the form adds a new one. */
    @Test
    public void newCardIsAdded() {
        on("AddNewCreditCard", "{\"CustomerProfileId\":\"c1\",\"PaymentProfileId\":\"p1\"}");
        // The empty card list leaves no session card, which makes the form send AddNewCreditCard.
        on("GetCreditCardInfoByPassengerId", "[]");
        fromCardScreen(R.id.addcardview, R.id.addcard);
        fill("Ann Lee", "4111111111111111");
        click(R.id.visa);
        click(R.id.addcard);
        Map<String, String> form = sent("AddNewCreditCard");
        assertEquals("Visa", form.get("cardType"));
        assertEquals("4111111111111111", form.get("cardNumber"));
        // "03/35" becomes month/01/full year, so 03/01/2035.
        assertEquals("03/01/2035", form.get("expirationDate"));
        assertEquals("123", form.get("cvv"));
        assertEquals("94105", form.get("zipCode"));
        assertEquals("55", form.get("passengerId"));
        waitFor(() -> !(activity.getCurrentFragment() instanceof AddCreditCard));
        assertEquals("Card saved", ShadowToast.getTextOfLatestToast());
    }

    /** Job 35: the scan opens card.io and its result fills the form. */
    @Test
    public void scannedCardFillsTheForm() {
        openAddCard();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.scancard);
        // The scan is started for a result, so it is read with getNextStartedActivityForResult.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());

        // Two years after the current one keeps the expiry in the future whenever the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 3, year, "321", null, "Ann Lee"));
        // The result is delivered straight to the fragment with request code 22, as the scan's own
        // reply would be.
        activity.getCurrentFragment().onActivityResult(22, Activity.RESULT_OK, data);
        assertEquals("4111 1111 1111 1111", text(R.id.cardno));
        assertEquals("Ann Lee", text(R.id.name));
        // The month is shown without a leading zero, followed by two year digits; 2028 shows as
        // "3/28".
        assertEquals("3/" + (year % 100), text(R.id.expiredate));
        assertEquals("321", text(R.id.securitycode));
    }

    /** ExpirayDateValitor (slash, invalid month) and DateHelper (expiry → server date). */
    @Test
    public void expiryFieldRules() {
        openAddCard();
        EditText expiry = (EditText) view(R.id.expiredate);
        // Keys are appended one at a time, so the slash is inserted after "12" and the text ends
        // as "12/35" with no error toast.
        for (String key : new String[]{"1", "2", "3", "5", "9"}) expiry.append(key);
        assertEquals("12/35", expiry.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        expiry.setText("13/35");
        assertEquals("Invalid expiry date", ShadowToast.getTextOfLatestToast());
        // Month 13 gives no date, so the null must reach callers instead of a rolled-over date.
        assertNull(DateHelper.getDateForString("13/35"));
        assertEquals("12/01/2035 00:00:00", DateHelper.getInstance().getDateString(DateHelper.getDateForString("12/35")));
    }

    /** Card screens' error paths: a refused field, then the server's ErrorMessage. */
    @Test
    public void cardErrorsAreToasted() {
        openAddCard();
        fill("Ann Lee", "4111111111111111");
        // Every field is filled but no type is chosen, so the type check fails first.
        click(R.id.addcard);
        assertEquals("Please select a card type", ShadowToast.getTextOfLatestToast());
        click(R.id.visa);
        ((EditText) view(R.id.cardno)).setText("4111");
        click(R.id.addcard);
        assertEquals("Card Number Must Be 15 Or 16 Digits Long", ShadowToast.getTextOfLatestToast());
        assertNull(lastSent("AddNewCreditCard"));

        ((EditText) view(R.id.cardno)).setText("4111111111111111");
        click(R.id.addcard);
        sent("AddNewCreditCard");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));
        // A Failure reply shows its ErrorMessage, and the form stays open.
        on("AddNewCreditCard", "{\"Status\":\"Failure\",\"ErrorMessage\":\"Card declined\"}");
        click(R.id.addcard);
        waitFor(() -> "Card declined".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.getCurrentFragment() instanceof AddCreditCard);
    }

    /**
     * Stores a session ride; the passenger id 55 in it is what the card requests are expected to
     * send.
     */
    private static void ride() {
        AppController.getmCurrentSession().setCurrentRide(new RideModel(5, null, null, 6, 1, 1, 0, 55,
                null, null, null, null, null));
    }

    /** Opens the card screen, as the charges screen does, and taps its button for the form. */
    private void fromCardScreen(int block, int button) {
        ride();
        activity = startMain();
        open(activity, new UseCreditCard());
        waitFor(() -> view(block).getVisibility() == View.VISIBLE);
        click(button);
        assertTrue(activity.getCurrentFragment() instanceof AddCreditCard);
    }

    /**
     * Opens the form directly, with no fetch in front of it.
     */
    private void openAddCard() {
        activity = startMain();
        open(activity, new AddCreditCard());
    }

    /**
     * Fixed expiry 03/35, CVV 123 and zip 94105 are the values the add-card assertions expect.
     */
    private void fill(String name, String number) {
        ((EditText) view(R.id.name)).setText(name);
        ((EditText) view(R.id.cardno)).setText(number);
        ((EditText) view(R.id.expiredate)).setText("03/35");
        ((EditText) view(R.id.securitycode)).setText("123");
        ((EditText) view(R.id.zipcode)).setText("94105");
    }
}
