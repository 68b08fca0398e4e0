/*
 * Checks the results of Helpers and UiHelpers. The form validators return either the error text
 * shown to the user or the marker "validated". Other tests cover 12-hour time formatting, rounding
 * to two decimals, replacing the progress dialog, looking up a country by dialing code and the
 * suggestion filter of CustomArrayAdapter. The class extends AppTest to run under Robolectric with
 * the application as context, but none of its tests sends a request.
 */
package com.dd.catablackcardriver.utility;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.adapter.CustomArrayAdapter;
import com.dd.catablackcardriver.support.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

public class HelpersRulesTest extends AppTest {

    /**
     * Every validator returns this string on success, so each assertion compares a full message
     * rather than a boolean.
     */
    private static final String OK = "validated";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nameAndRequiredFields() {
        // The cases go from blank, through the length limits, to the character set. "D".repeat(31)
        // is one past the 30-character maximum. The last name case shows that surrounding spaces,
        // a hyphen and an apostrophe are all accepted.
        assertEquals("Please Enter First Name", Helpers.validateNameField("  ", "First Name", context));
        assertEquals("First Name Must Be Minimum 2 Characters Long", Helpers.validateNameField("D", "First Name", context));
        assertEquals("First Name Can Be Maximum 30 Characters Long", Helpers.validateNameField("D".repeat(31), "First Name", context));
        assertEquals("Please Enter Only Letters In First Name", Helpers.validateNameField("Dana7", "First Name", context));
        assertEquals(OK, Helpers.validateNameField(" Mary-Jo O'Neil ", "First Name", context));
        assertEquals("Please Enter Company Name", Helpers.validateEmptyFields(" ", "Company Name", context));
        assertEquals(OK, Helpers.validateEmptyFields("Cata", "Company Name", context));
    }

    @Test
    public void cardNumberOfEitherLength() {
        // The last two arguments are the two accepted lengths. Spaces inside a 16-digit number
        // pass, and so does a 15-digit number. A 14-digit number fails with the length message,
        // and dashes count as non-digits.
        assertEquals(OK, Helpers.validateCardNumber("4111 1111 1111 1111", context, 16, 15));
        assertEquals(OK, Helpers.validateCardNumber("378282246310005", context, 16, 15));
        assertEquals("Card Number Must Be 15 Or 16 Digits Long", Helpers.validateCardNumber("41111111111111", context, 16, 15));
        assertEquals("Enter Numbers Only", Helpers.validateCardNumber("4111-1111-1111-1111", context, 16, 15));
        assertEquals("Please Enter Card Number", Helpers.validateCardNumber(" ", context, 16, 15));
    }

    @Test
    public void zipCode() {
        // Five digits, or five plus four joined by a hyphen, pass after trimming. Four digits
        // fail, and null gives the empty-field message rather than an exception.
        assertEquals(OK, Helpers.validateZipCode(" 12345 "));
        assertEquals(OK, Helpers.validateZipCode("12345-6789"));
        assertEquals("Please Enter A Valid Zip Code", Helpers.validateZipCode("1234"));
        assertEquals("Please Enter Zip Code", Helpers.validateZipCode(null));
    }

    @Test
    public void delegatedValidators() {
        assertEquals("Please Enter Email Address", Helpers.validateEmailAddress(null, context));
        assertEquals("Please Enter Correct Email Address", Helpers.validateEmailAddress("dana@example", context));
        assertEquals(OK, Helpers.validateEmailAddress("dana+1@mail.example.com", context));
        assertEquals("Please Enter Phone Number", Helpers.validatePhoneNumber(null, context));
        assertEquals("Phone Number Must Be Minimum 10 Characters Long", Helpers.validatePhoneNumber("555123", context));
        assertEquals("Please Enter Only Numbers", Helpers.validatePhoneNumber("555123456x", context));
        assertEquals(OK, Helpers.validatePhoneNumber("555-123-4567", context));
        assertEquals("Please Enter Date", Helpers.validateDate(null, context));
        assertEquals(OK, Helpers.validateDate("12/30", context));
        assertEquals("Please Enter Security Code", Helpers.validateSecurityCode("", context));
        assertEquals("Please Enter Numbers Only", Helpers.validateSecurityCode("12a", context));
        assertEquals(OK, Helpers.validateSecurityCode("123", context));
    }

    @Test
    public void twelveHourTime() {
        // Despite its name, convertTo24 is expected to return 12-hour text with AM/PM: 14:30
        // becomes 02:30 PM and 00:05 becomes 12:05 AM. Text it cannot read comes back unchanged,
        // and null becomes the empty string.
        assertEquals("02:30 PM", Helpers.convertTo24("14:30"));
        assertEquals("12:05 AM", Helpers.convertTo24(" 00:05 "));
        assertEquals("soon", Helpers.convertTo24("soon"));
        assertEquals("", Helpers.convertTo24(null));
    }

    @Test
    public void twoDecimalsWhateverTheDeviceNumberFormat() {
        // The German default locale writes decimals with a comma, so this checks that 12.3456
        // still gives 12.35 there. The finally block restores the previous default so that later
        // tests keep their locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(12.35, UiHelpers.convert2Decimal(12.3456), 0);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aSecondProgressDialogReplacesTheFirst() {
        // A bare Activity is enough to host the dialog. Taking getLatestDialog right after the
        // first call pins down that first dialog. The asserts then show that showing a second
        // dialog dismisses the first, and that one hide call closes the second.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiHelpers.showProgressDialog(activity, "", "One");
        Dialog first = ShadowDialog.getLatestDialog();
        UiHelpers.showProgressDialog(activity, "", "Two");
        UiHelpers.hideProgressDialog();
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countryByDialingCode() {
        // The code is accepted with or without a leading plus sign. An unknown code such as +999
        // falls back to United States.
        assertEquals("India", Helpers.helpGetCountryByCode(context, "+91").getName());
        assertEquals("United Kingdom", Helpers.helpGetCountryByCode(context, "44").getName());
        assertEquals("flag_gb", Helpers.helpGetCountryByCode(context, "44").getImage());
        assertEquals("United States", Helpers.helpGetCountryByCode(context, "+999").getName());
    }

    @Test
    public void tagSuggestionsFilter() {
        // Filtering ignores case and matches anywhere in an item, so "abc" also matches ZABC9.
        // Text with no match gives an empty list, and empty text brings back every item in its
        // original order.
        CustomArrayAdapter<String> adapter = new CustomArrayAdapter<>(context, R.layout.car_seat_dropdown, R.id.text1,
                Arrays.asList("ABC123", "XYZ789", "ZABC9"));
        assertEquals(Arrays.asList("ABC123", "ZABC9"), filter(adapter, "abc"));
        assertEquals(Arrays.asList(), filter(adapter, "Q"));
        assertEquals(Arrays.asList("ABC123", "XYZ789", "ZABC9"), filter(adapter, ""));
    }

    /**
     * Filter.filter works on a background thread and delivers its results through the main looper.
     * This helper therefore waits with waitFor, which idles that looper, until the listener sets
     * the flag, and only then copies the adapter's current items. The one-element array lets the
     * lambda write the flag.
     */
    private static java.util.List<String> filter(CustomArrayAdapter<String> adapter, String text) {
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        waitFor(() -> done[0]);
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = adapter.getItem(i);
        return Arrays.asList(items);
    }
}
