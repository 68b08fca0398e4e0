/*
 * Static UI helpers shared across screens: date and time pickers that write the user's choice
 * straight into a TextView, formatting of times, prices and decimals, view and keyboard handling,
 * tinted or round drawables, and dialogs. Two static fields hold the single progress dialog and
 * the single GPS prompt. So showProgressDialog pairs with hideProgressDialog, and
 * buildAlertMessageNoGps pairs with hideGpsDialog. Each show closes or checks the earlier instance
 * instead of stacking another.
 */
package com.dd.catablackcardriver.utility;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dd.catablackcardriver.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class UiHelpers {

    /**
     * Shared across calls; holds the last dialog from showProgressDialog and is not set back to
     * null after it is dismissed.
     */
    static ProgressDialog pDialog;
    /**
     * Last GPS prompt shown; buildAlertMessageNoGps checks isShowing on it so a second prompt is
     * not opened.
     */
    static Dialog gpsDialog;
    /**
     * Indexed by the zero-based month the date picker reports, so 0 gives Jan and 11 gives Dec.
     */
    private static String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};


    public interface IDatePickerListener {
        void afterSetDate(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Opens a picker preset to today. When the user confirms, the TextView receives the month
     * abbreviation, the day and the year separated by spaces, with the day not zero-padded; the
     * picked date is only written as text, not returned.
     */
    public static void showDatePickerDialog(FragmentManager fm, final TextView setDate, Context context) {


        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        setDate.setText(months[monthOfYear] + " " + dayOfMonth + " " + year);


                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dialog.show();

    }

    /**
     * Opens a 12-hour picker starting at noon; the chosen time is written into setTime as hh:mm
     * with an am or pm suffix.
     */
    public static void showTimePickerDialog(Context context, final TextView setTime) {
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Convert 24-hour value to 12-hour display with am/pm suffix
                if (selectedHour >= 12) {
                    // Afternoon hours drop by 12, so 13 becomes 1 and 23 becomes 11, while 12
                    // itself stays as 12 pm.
                    selectedHour = (selectedHour > 12 ? selectedHour % 12 : selectedHour);
                    setTime.setText(String.format("%s:%s pm", appendZero(selectedHour), appendZero(selectedMinute)));
                } else {
                    // Midnight arrives as 0 and is shown as 12 am; hours 1 to 11 are used
                    // unchanged.
                    selectedHour = (selectedHour == 0 ? 12 : selectedHour);
                    setTime.setText(String.format("%s:%s am", appendZero(selectedHour), appendZero(selectedMinute)));
                }

            }
        }, 12, 0, false);

        mTimePicker.setTitle("");
        mTimePicker.show();
    }

    /**
     * Pads single-digit values to two characters, so 7 gives 07 while 12 stays 12; used for both
     * hours and minutes.
     */
    public static String appendZero(int time) {
        return (time < 10 ? "0" : "") + time;
    }

    public static int dpToPx(int dp, Context ctx) {
        Resources r = ctx.getResources();
        // Scales by the screen density and then truncates, so 10 dp at density 1.5 gives 15 px,
        // and 3 dp at 1.5 gives 4 after the .5 is dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void hideAllChilds(ViewGroup vg, int startPos, int offsetFromEnd) {
        // Hides children from startPos up to but excluding the last offsetFromEnd ones; with 5
        // children, startPos 1 and offset 1 it hides indexes 1 to 3. An empty range leaves every
        // child untouched.
        for (int i = startPos; i < vg.getChildCount() - offsetFromEnd; i++) {
            View view = vg.getChildAt(i);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a minute count given as text into a label: 0 gives Arrived, 150 gives +99 mins and 7
     * gives 7 mins. Text that is not an integer makes parseInt throw NumberFormatException.
     */
    public static String formatDriverTime(String minutes) {
        int mins = Integer.parseInt(minutes);
        if (mins == 0) {
            return "Arrived";
        }
        if (mins > 99) {
            return "+99 mins";
        }
        return mins + " mins";
    }

    /**
     * One shared dialog is kept. Each call closes the one shown before and replaces the reference
     * with a newly shown dialog. Because it cannot be cancelled, only hideProgressDialog closes it.
     */
    public static void showProgressDialog(Context context,
                                          String title, String message) {

        if (pDialog == null)
            pDialog = new ProgressDialog(context);
        // Closes the earlier dialog first, so a second call does not leave the previous one on
        // screen without a reference.
        hideProgressDialog();
        pDialog = ProgressDialog.show(context, title, message);
        pDialog.setCancelable(false);
    }

    public static void hideProgressDialog() {
        // Does nothing when no dialog exists or it is already closed; the reference is kept for
        // the next show.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    public static double convert2Decimal(double value) {
        // ENGLISH symbols force a dot as the decimal separator, so Double.valueOf can parse the
        // text under any device locale. Rounding uses DecimalFormat's default half-even mode:
        // 3.14159 gives 3.14, and 2.5 stays 2.5 because trailing zeros are not written.
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return Double.valueOf(twoDForm.format(value));
    }

    public static ShapeDrawable drawCircle(Context ctx, int width, int height, int color) {
        ShapeDrawable dr;
        // The oval fills its bounds, so it is a circle only when width and height are equal.
        dr = new ShapeDrawable(new OvalShape());
        dr.setIntrinsicHeight(height);
        dr.setIntrinsicWidth(width);
        dr.getPaint().setColor(color);
        return dr;
    }

    public static String getPriceForDisplay(double amount) {
        // Always writes two decimals after a dollar sign and a space, so 5 gives $ 5.00. The
        // separator follows the device's default locale, unlike convert2Decimal.
        return String.format("$ %.2f", amount);
    }

    public static void buildAlertMessageNoGps(final Context ctx) {
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(ctx);
        // Builds a new prompt only when none is on screen, so repeated calls while GPS stays off
        // do not stack dialogs.
        if (gpsDialog == null || !gpsDialog.isShowing()) {
            gpsDialog = b.setMessage(R.string.message_no_gps)
                    .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Sends the user to the system location settings. The prompt cannot be
                            // cancelled, so only this button or hideGpsDialog closes it.
                            ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).show();
        }


    }

    public static void hideGpsDialog(LocationProvider mLocationProvider) {
        // Dismisses the prompt only once the provider reports it can get a location; otherwise the
        // prompt stays up.
        if (mLocationProvider.canGetLocation) {
            if (gpsDialog != null)
                gpsDialog.dismiss();

        }
    }

    public static Drawable getDrawableWithCustomColor(Context context, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pending);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the pending icon
        // keeps its shape and transparency.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static void hideKeyboard(Context context) {
        // The cast needs an Activity; any other Context type throws ClassCastException. With no
        // focused view there is no window token, and nothing is hidden.
        Activity activity = (Activity)context;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static AlertDialog showGenricDialog(Context context,String title,String body,boolean isCancellable,String positiveButtonText,String negativeButtonText,DialogInterface.OnClickListener positiveCallBack,DialogInterface.OnClickListener negativeCallBack)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setCancelable(isCancellable);
        builder.setPositiveButton(positiveButtonText, positiveCallBack);
        // A negative button is added only when both its text and its callback are given; otherwise
        // the dialog has just the positive button.
        if(negativeButtonText !=null && negativeCallBack!=null)
            builder.setNegativeButton(negativeButtonText, negativeCallBack);

        // show() both creates and displays the dialog, and the returned instance lets the caller
        // dismiss it later.
        return builder.show();
    }

    public static String getDollarSign(){ return "$";}


}
