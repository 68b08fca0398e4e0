package com.dd.catablackcardriver.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.network.ApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Booking states and types as the server numbers them, their display text and colours, date
 * display and the app-wide switches.
 */
public class Common {

    /**
     * Display names by booking type id - 1 (Transfer_Type 1, Hourly_Type 2).
     */
    public static final String[] TYPE = {"Transfer", "Hourly"};

    public enum BookingStateType {
        Pending(1), Accepted(2), DriverIsOnTheWay(3), DriverOnLocation(4), PassengerOnBoard(5),
        Completed(6), CancelledByPassenger(7), Rejected(8);

        private final int value;

        BookingStateType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BookingType {
        Transfer_Type(1), Hourly_Type(2);

        private final int value;

        BookingType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PaymentStatus {
        Un_Paid(1), Paid(2);

        private final int value;

        PaymentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static boolean isToShowBodyguard() {
        return true;
    }

    public static boolean isPaymentGatewayStripe() {
        return false;
    }

    /**
     * The state that follows a confirmed update: Pending → Accepted → DriverIsOnTheWay →
     * DriverOnLocation → PassengerOnBoard → Completed → 0 (0 opens the additional charges).
     * Cancelled, rejected and unknown states stay as they are.
     */
    public static int getNextBookingStatus(int currentStatusId) {
        if (currentStatusId == BookingStateType.Completed.getValue())
            return 0;
        if (currentStatusId >= BookingStateType.Pending.getValue()
                && currentStatusId < BookingStateType.Completed.getValue())
            return currentStatusId + 1;
        return currentStatusId;
    }

    public static String getStatusFromId(Integer statusId) {
        BookingStateType state = stateOf(statusId);
        if (state == null)
            return "";
        switch (state) {
            case Pending:
                return "Pending";
            case Accepted:
                return "Accepted";
            case DriverIsOnTheWay:
                return "On The Way";
            case DriverOnLocation:
                return "On Location";
            case PassengerOnBoard:
                return "On Board";
            case Completed:
                return "Completed";
            case CancelledByPassenger:
                return "Cancelled";
            default:
                return "Rejected";
        }
    }

    /**
     * A colour resource id for the status badge; unknown ids get the plain text colour.
     */
    public static int getColorIdFromStatusID(Integer statusId) {
        BookingStateType state = stateOf(statusId);
        if (state == null)
            return R.color.text_color;
        switch (state) {
            case Pending:
                return R.color.status_pending;
            case Accepted:
                return R.color.status_accepted;
            case DriverIsOnTheWay:
                return R.color.status_on_the_way;
            case DriverOnLocation:
                return R.color.status_on_location;
            case PassengerOnBoard:
                return R.color.status_on_board;
            case Completed:
                return R.color.status_completed;
            case CancelledByPassenger:
                return R.color.status_cancelled;
            default:
                return R.color.status_rejected;
        }
    }

    private static BookingStateType stateOf(Integer statusId) {
        if (statusId == null)
            return null;
        for (BookingStateType state : BookingStateType.values()) {
            if (state.getValue() == statusId)
                return state;
        }
        return null;
    }

    /**
     * A rounded rectangle filled with the given colour (a colour value, not a resource id).
     */
    public static Drawable getRunTimeDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(12 * Resources.getSystem().getDisplayMetrics().density);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * "2026-12-20" or "2026-12-20T14:30:00" → "Dec 20, 2026". Text in neither form is returned as
     * it is (null as "").
     */
    public static String getDateForDisplay(String serverDate) {
        Date date = parse(serverDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd");
        if (date == null)
            return serverDate == null ? "" : serverDate;
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date);
    }

    /**
     * "2026-12-20T14:30:00" → "14:30", the form Helpers.convertTo24 takes. Text that does not
     * parse is returned as it is (null as "").
     */
    public static String getTimeForDisplay(String serverDateTime) {
        Date date = parse(serverDateTime, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss");
        if (date == null)
            return serverDateTime == null ? "" : serverDateTime;
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    private static Date parse(String text, String... patterns) {
        if (text == null)
            return null;
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * A photo path from the backend as a URL against the backend's base URL, e.g.
     * "/Uploads/d7.png" → "http://api.example/Uploads/d7.png". http(s) URLs are returned unchanged.
     */
    public static String getDisplayPath(String serverPhotoPath) {
        if (serverPhotoPath == null)
            return "";
        String path = serverPhotoPath.trim().replace('\\', '/');
        String lower = path.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            return path;
        if (path.startsWith("~"))
            path = path.substring(1);
        while (path.startsWith("/"))
            path = path.substring(1);
        return ApiClient.getBaseUrl() + path;
    }
}
