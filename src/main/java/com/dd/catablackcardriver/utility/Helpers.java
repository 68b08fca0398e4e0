package com.dd.catablackcardriver.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.widget.EditText;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.Country;
import com.dd.catablackcardriver.model.RideModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Intents, formatting, the countries list and form validators. Every validate* returns
 * "validated" on success, otherwise the message to show.
 */
public class Helpers {
    private static final String VALIDATED = "validated";
    private static final int MAX_PHONE_LENGTH = 15;

    /**
     * Opens the dialler with the number filled in.
     */
    public static void phoneIntent(Context context, String number) {
        if (number == null)
            return;
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
    }

    /**
     * Opens a maps app at the point, with the label as the pin's name.
     */
    public static void googleIntent(double lat, double lng, Context context, String label) {
        String point = lat + "," + lng;
        String uri = "geo:" + point + "?q=" + point + (label == null ? "" : "(" + Uri.encode(label) + ")");
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.errorLog("No app for " + intent.getData());
        }
    }

    /**
     * "14:30" → "02:30 PM": 12-hour time with a space before AM/PM. Text that is not "HH:mm" is
     * returned unchanged.
     */
    public static String convertTo24(String time) {
        if (time == null)
            return "";
        SimpleDateFormat in = new SimpleDateFormat("HH:mm", Locale.US);
        in.setLenient(false);
        try {
            return new SimpleDateFormat("hh:mm a", Locale.US).format(in.parse(time.trim()));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * The number formatted by the rules of the region (ISO code such as "US"), or unchanged when
     * it cannot be formatted.
     */
    public static String getFormatedNumber(String regionIso, String number) {
        if (number == null)
            return "";
        String formatted = PhoneNumberUtils.formatNumber(number, regionIso);
        return formatted == null ? number : formatted;
    }

    /**
     * Limits the field's length and formats it as typed by the rules of the country with this
     * dialing code ("1" or "+1"). A watcher set by an earlier call is replaced.
     */
    public static void setPhoneLimitAndFormat(EditText editText, String countryCode, Context context) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PHONE_LENGTH)});
        if (editText.getTag() instanceof PhoneNumberFormattingTextWatcher)
            editText.removeTextChangedListener((PhoneNumberFormattingTextWatcher) editText.getTag());
        PhoneNumberFormattingTextWatcher watcher =
                new PhoneNumberFormattingTextWatcher(getRegionIso(helpGetCountryByCode(context, countryCode)));
        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);
    }

    /**
     * The ISO region whose English name is the country's name, "US" when none matches.
     */
    private static String getRegionIso(Country country) {
        for (String iso : Locale.getISOCountries()) {
            if (new Locale("", iso).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country.getName()))
                return iso;
        }
        return "US";
    }

    /**
     * Reads res/raw/countries.json. A broken file gives the countries read before the fault.
     */
    public static ArrayList<Country> helpGetCountryList(Context context) {
        ArrayList<Country> countries = new ArrayList<>();
        try (InputStream in = context.getResources().openRawResource(R.raw.countries)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                countries.add(new Country(obj.getString("name"), obj.getString("dialingCode"), obj.getString("image")));
            }
        } catch (IOException | JSONException e) {
            LogHelper.errorLog("countries.json: " + e.getMessage());
        }
        return countries;
    }

    /**
     * The first country with this dialing code, given with or without "+"; the first country of
     * the list when none has it.
     */
    public static Country helpGetCountryByCode(Context context, String code) {
        ArrayList<Country> countries = helpGetCountryList(context);
        String wanted = code == null ? "" : code.trim().replace("+", "");
        for (Country country : countries) {
            if (country.getDialingCode().replace("+", "").equals(wanted))
                return country;
        }
        return countries.isEmpty() ? new Country("", wanted, "") : countries.get(0);
    }

    /**
     * True when there is a current booking and the fresh accepted list no longer holds it, or
     * holds it as cancelled by the passenger or rejected.
     */
    public static boolean checkAcceptedRideCancelled(BookingModel current, ArrayList<RideModel> acceptedRides) {
        if (current == null)
            return false;
        if (acceptedRides != null) {
            for (RideModel ride : acceptedRides) {
                if (ride.getId() != null && ride.getId() == current.bookingId) {
                    Integer status = ride.getBookingStatusId();
                    return status != null && (status == Common.BookingStateType.CancelledByPassenger.getValue()
                            || status == Common.BookingStateType.Rejected.getValue());
                }
            }
        }
        return true;
    }

    /**
     * The field's number; empty or non-numeric text counts as 0.
     */
    public static double getDoubleFromEt(EditText editText) {
        String text = editText.getText().toString().trim();
        if (text.isEmpty())
            return 0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String validateEmailAddress(String email, Context context) {
        return ValidationHelpers.validateEmailAddress(email == null ? "" : email);
    }

    /**
     * 2 to 30 characters (trimmed) of letters, spaces, apostrophes, dots and hyphens.
     */
    public static String validateNameField(String value, String label, Context context) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty())
            return "Please Enter " + label;
        if (name.length() < 2)
            return label + " Must Be Minimum 2 Characters Long";
        if (name.length() > 30)
            return label + " Can Be Maximum 30 Characters Long";
        if (!name.matches("[\\p{L} .'-]+"))
            return "Please Enter Only Letters In " + label;
        return VALIDATED;
    }

    public static String validateEmptyFields(String value, String label, Context context) {
        return value == null || value.trim().isEmpty() ? "Please Enter " + label : VALIDATED;
    }

    public static String validatePhoneNumber(String phone, Context context) {
        return ValidationHelpers.validatePhoneNumber(phone == null ? "" : phone);
    }

    /**
     * Spaces are removed; the rest must be digits, exactly max or min of them (e.g. 16 or 15).
     */
    public static String validateCardNumber(String value, Context context, int max, int min) {
        String number = value == null ? "" : value.replace(" ", "");
        if (number.isEmpty())
            return "Please Enter Card Number";
        if (!number.matches("[0-9]+"))
            return "Enter Numbers Only";
        if (number.length() != max && number.length() != min)
            return "Card Number Must Be " + min + " Or " + max + " Digits Long";
        return VALIDATED;
    }

    public static String validateDate(String date, Context context) {
        return ValidationHelpers.validateDate(date == null ? "" : date);
    }

    public static String validateSecurityCode(String code, Context context) {
        return ValidationHelpers.validateSecurityCode(code == null ? "" : code);
    }

    /**
     * A US ZIP code: 5 digits, or 5 digits, "-" and 4 digits.
     */
    public static String validateZipCode(String zip) {
        String value = zip == null ? "" : zip.trim();
        if (value.isEmpty())
            return "Please Enter Zip Code";
        return value.matches("\\d{5}(-\\d{4})?") ? VALIDATED : "Please Enter A Valid Zip Code";
    }
}
