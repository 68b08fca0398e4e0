/*
 * Checks device state and validates form input. The validate methods return the string validated
 * on success or a user-facing error message otherwise, so callers compare the result against that
 * word. The private checks they combine test emptiness, inclusive length bounds and character
 * content with regular expressions. Inputs must not be null, since each validate method calls a
 * String method on its input first.
 */
package com.dd.catablackcardriver.utility;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationHelpers {
    public static boolean helpGetGpsStatus(Context ctx) {
        final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network location on but GPS off
        // reports false.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        } else {
            return true;
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;

    }

    public static String helpGetDeviceId(Context ctx) {
        // Returns the system's ANDROID_ID setting for this device.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static boolean isEmpty(String text) {
        if (text.isEmpty())
            return true;
        else
            return false;
    }

    private static boolean isEmailFormatCorrect(String emailAddress) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    public static String validateEmailAddress(String emailAddress) {
        String result;
        // Emptiness is checked before format, so a blank field gets the enter message rather than
        // the format one.
        if (isEmpty(emailAddress))
            result = "Please Enter Email Address";
        else {
            if (isEmailFormatCorrect(emailAddress))
                result = "validated";
            else
                result = "Please Enter Correct Email Address";

        }

        return result;
    }


    // Returns "true" when the length is within bounds, otherwise an error message
    private static String isLengthCorrect(String password, int minLength, int maxLength, String Field) {

        String result;

        // Both bounds are inclusive; with min 4, a three-character value gets the Must Be Minimum
        // message naming Field.
        if (password.length() >= minLength) {
            if ((password.length() <= maxLength))
                result = "true";
            else
                result = Field + " Can Be Maximum " + maxLength + " Characters Long";
        } else
            result = Field + " Must Be Minimum " + minLength + " Characters Long";
        return result;
    }

    private static boolean isFirstCharacterUppercase(char ch) {
        boolean boolval;
        if (Character.isUpperCase(ch))
            boolval = true;
        else
            boolval = false;
        return boolval;
    }

    private static boolean isDigitPresent(String text) {
        Pattern pattern;
        Matcher matcher;
        // matches() must cover the whole string, so the surrounding .* lets a digit appear
        // anywhere.
        final String DIGIT_PATTERN = ".*\\d+.*";
        pattern = Pattern.compile(DIGIT_PATTERN);
        matcher = pattern.matcher(text);
        return matcher.matches();
    }

    private static boolean isCharacterPresent(String text) {
        Pattern pattern;
        Matcher matcher;
        final String CHARACTER_PATTERN = "[^A-Za-z0-9]";
        pattern = Pattern.compile(CHARACTER_PATTERN);
        matcher = pattern.matcher(text);
        // find() succeeds on the first character that is not a letter or digit, anywhere in the
        // text, including a space.
        return matcher.find();

    }

    private static boolean isCharacterOrNumberPresent(String text) {
        // Spaces are removed first, so ab cd gives false while ab2 or ab-cd gives true.
        text = text.replace(" ", "");
        Pattern pattern;
        Matcher matcher;
        final String CHARACTER_PATTERN_NUMBER = "[^A-Za-z]";
        pattern = Pattern.compile(CHARACTER_PATTERN_NUMBER);
        matcher = pattern.matcher(text);
        return matcher.find();

    }

    private static boolean isPhoneNumberFormatCorrect(String phoneNo) {

        // Hyphens are dropped before the digit check, so 555-1234 passes, but a leading plus or a
        // space fails.
        phoneNo = phoneNo.replace("-", "");
        Log.i("ab", phoneNo);
        Pattern pattern;
        String PHONE_NO_PATTERN = "[0-9]+";
        pattern = Pattern.compile(PHONE_NO_PATTERN);
        Log.i("ab", "" + pattern.matcher(phoneNo).matches());
        return pattern.matcher(phoneNo).matches();

    }

    private static boolean containsOnlyNumber(String phoneNo) {

        Pattern pattern;
        String PHONE_NO_PATTERN = "[0-9]+";
        // Unlike the phone check, no hyphens are removed, so any non-digit fails.
        pattern = Pattern.compile(PHONE_NO_PATTERN);
        Log.i("ab", "" + pattern.matcher(phoneNo).matches());
        return pattern.matcher(phoneNo).matches();
    }

    public static String validatePasswordField(String password) {
        String result;
        if (isEmpty(password))
            result = "Please Enter Password";
        else {

            // Passwords must be 4 to 12 characters long; their content is not checked.
            String LengthStatus = isLengthCorrect(password, 4, 12, "Password");
            if (LengthStatus.equals("true"))
                result = "validated";
            else
                result = LengthStatus;
        }

        return result;
    }

    public static String validateNameField(String name) {
        String result;

        // Emptiness is tested on the trimmed name but length on the original, so surrounding
        // spaces count toward the 4 to 20 limit.
        if (isEmpty(name.trim()))
            result = "Please Enter Name";
        else {
            String LengthStatus = isLengthCorrect(name, 4, 20, "Name");
            if (LengthStatus.equals("true"))
                result = "validated";
            else
                result = LengthStatus;

        }
        return result;
    }

    public static String validatePhoneNumber(String phoneNumber) {
        String result;
        if (isEmpty(phoneNumber)) {
            result = "Please Enter Phone Number";
        } else {
            // Length is measured before hyphens are removed, so 123-456-7890 counts as 12
            // characters and passes.
            String LengthStatus = isLengthCorrect(phoneNumber, 10, 15, "Phone Number");
            if (LengthStatus.equals("true")) {
                if (isPhoneNumberFormatCorrect(phoneNumber))
                    result = "validated";
                else
                    result = "Please Enter Only Numbers";
            } else {
                result = LengthStatus;
            }
        }
        return result;
    }


    public static String validateCardNumber(String cardNumber) {
        String result;
        // Spaces are removed before every check, so a number grouped in fours counts as exactly
        // the 16 digits required.
        cardNumber = cardNumber.replace(" ", "");

        if (isEmpty(cardNumber)) {
            result = "Please Enter Card Number";
        } else {
            String LengthStatus = isLengthCorrect(cardNumber, 16, 16, "Card Number");
            if (LengthStatus.equals("true")) {
                if (containsOnlyNumber(cardNumber))
                    result = "validated";
                else
                    result = "Enter Numbers Only";
            } else {
                result = LengthStatus;
            }
        }
        return result;
    }

    public static String validateDate(String date) {
        String result;

        if (isEmpty(date)) {
            result = "Please Enter Date";
        } else {
            // Any non-empty text is accepted; the date's format is not checked.
            result = "validated";
        }
        return result;
    }

    public static String validateSecurityCode(String securityCode) {
        String result;
        if (isEmpty(securityCode)) {
            result = "Please Enter Security Code";
        } else {

            // Digits only, of any length.
            if (containsOnlyNumber(securityCode))
                result = "validated";
            else
                result = ("Please Enter Numbers Only");
        }
        return result;

    }


}
