package com.dd.catablackcardriver.utility;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public validator returns "validated" on success and otherwise a message meant for display.
 */
public class ValidationHelpers {
    public static boolean helpGetGpsStatus(Context ctx) {
        final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, and network location is ignored.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        } else {
            return true;
        }
    }

    public static int getSdkVersion() {
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion;

    }

    public static String helpGetDeviceId(Context ctx) {
        String device_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        return device_id;
    }

    /**
     * The argument must be non-null. A string of only spaces counts as non-empty.
     */
    private static boolean isEmpty(String text) {
        if (text.isEmpty())
            return true;
        else
            return false;
    }

    private static boolean isEmailFormatCorrect(String emailAddress) {
        Pattern pattern;
        Matcher matcher;
        // The local part allows letters, digits, "_", "-" and "+", in dot-separated groups. The
        // address must end in a dot and at least two letters.
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    public static String validateEmailAddress(String emailAddress) {
        String boolval;
        if (isEmpty(emailAddress))
            boolval = "Please Enter Email Address";
        else {
            if (isEmailFormatCorrect(emailAddress))
                boolval = "validated";
            else
                boolval = "Please Enter Correct Email Address";

        }

        return boolval;
    }


    // Returns "true" when the length is within bounds, otherwise an error message
    private static String isLengthCorrect(String password, int minLength, int maxLength, String Field) {

        String boolval;

        if (password.length() >= minLength) {
            if ((password.length() <= maxLength))
                boolval = "true";
            else
                boolval = Field + " Can Be Maximum " + maxLength + " Characters Long";
        } else
            boolval = Field + " Must Be Minimum " + minLength + " Characters Long";
        return boolval;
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
        // The surrounding ".*" lets matches() succeed on a digit anywhere in the text.
        final String DIGIT_PATTERN = ".*\\d+.*";
        pattern = Pattern.compile(DIGIT_PATTERN);
        matcher = pattern.matcher(text);
        return matcher.matches();
    }

    private static boolean isCharacterPresent(String text) {
        Pattern pattern;
        Matcher matcher;
        // find() succeeds on any character outside letters and digits, including a space.
        final String CHARACTER_PATTERN = "[^A-Za-z0-9]";
        pattern = Pattern.compile(CHARACTER_PATTERN);
        matcher = pattern.matcher(text);
        return matcher.find();

    }

    private static boolean isCharacterOrNumberPresent(String text) {
        // Spaces are removed first, so they never count as a non-letter.
        text = text.replace(" ", "");
        Pattern pattern;
        Matcher matcher;
        final String CHARACTER_PATTERN_NUMBER = "[^A-Za-z]";
        pattern = Pattern.compile(CHARACTER_PATTERN_NUMBER);
        matcher = pattern.matcher(text);
        return matcher.find();

    }

    private static boolean isPhoneNumberFormatCorrect(String phoneNo) {

        // Hyphens are stripped only for the digit check. The length check runs on the raw text, so
        // "555-123-4567" counts as 12 characters.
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
        pattern = Pattern.compile(PHONE_NO_PATTERN);
        Log.i("ab", "" + pattern.matcher(phoneNo).matches());
        return pattern.matcher(phoneNo).matches();
    }

    public static String validatePasswordField(String password) {
        String boolval;
        if (isEmpty(password))
            boolval = "Please Enter Password";
        else {

            // Accepts 4 to 12 characters of any kind.
            String LengthStatus = isLengthCorrect(password, 4, 12, "Password");
            if (LengthStatus.equals("true"))
                boolval = "validated";
            else
                boolval = LengthStatus;
        }

        return boolval;
    }

    public static String validateNameField(String name) {
        String boolval;

        // Emptiness is checked on the trimmed name, but length on the untrimmed one, so "  ab  "
        // counts as 6 characters and passes.
        if (isEmpty(name.trim()))
            boolval = "Please Enter Name";
        else {
            String LengthStatus = isLengthCorrect(name, 4, 20, "Name");
            if (LengthStatus.equals("true"))
                boolval = "validated";
            else
                boolval = LengthStatus;

        }
        return boolval;
    }

    public static String validatePhoneNumber(String phoneNumber) {
        String boolval;
        if (isEmpty(phoneNumber)) {
            boolval = "Please Enter Phone Number";
        } else {
            String LengthStatus = isLengthCorrect(phoneNumber, 10, 15, "Phone Number");
            if (LengthStatus.equals("true")) {
                if (isPhoneNumberFormatCorrect(phoneNumber))
                    boolval = "validated";
                else
                    boolval = "Please Enter Only Numbers";
            } else {
                boolval = LengthStatus;
            }
        }
        return boolval;
    }


    public static String validateCardNumber(String cardNumber) {
        String boolval;
        // Spaces are removed first, so grouped input such as four blocks of four digits is
        // accepted as exactly 16 digits.
        cardNumber = cardNumber.replace(" ", "");

        if (isEmpty(cardNumber)) {
            boolval = "Please Enter Card Number";
        } else {
            String LengthStatus = isLengthCorrect(cardNumber, 16, 16, "Card Number");
            if (LengthStatus.equals("true")) {
                if (containsOnlyNumber(cardNumber))
                    boolval = "validated";
                else
                    boolval = "Enter Numbers Only";
            } else {
                boolval = LengthStatus;
            }
        }
        return boolval;
    }

    public static String validateDate(String date) {
        String boolval;

        // Only checks that the text is non-empty. No date format is enforced.
        if (isEmpty(date)) {
            boolval = "Please Enter Date";
        } else {
            boolval = "validated";
        }
        return boolval;
    }

    public static String validateSecurityCode(String securityCode) {
        String boolval;
        if (isEmpty(securityCode)) {
            boolval = "Please Enter Security Code";
        } else {

            // Any number of digits is accepted. There is no length rule.
            if (containsOnlyNumber(securityCode))
                boolval = "validated";
            else
                boolval = ("Please Enter Numbers Only");
        }
        return boolval;

    }


}
