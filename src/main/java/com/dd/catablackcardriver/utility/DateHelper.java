package com.dd.catablackcardriver.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server takes them ("MM/dd/yyyy HH:mm:ss") and card expiries ("MM/yy").
 */
public class DateHelper {
    private static DateHelper sInstance;

    private DateHelper() {
    }

    public static synchronized DateHelper getInstance() {
        if (sInstance == null)
            sInstance = new DateHelper();
        return sInstance;
    }

    /**
     * e.g. "12/20/2026 14:30:00"; "" for null.
     */
    public String getDateString(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The first day of a card expiry month: "03/27" or "3/27" → 1 March 2027. Null when the text is
     * not a month and a two-digit year.
     */
    public static Date getDateForString(String expiry) {
        if (expiry == null || !expiry.trim().matches("\\d{1,2}/\\d{2}"))
            return null;
        SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(expiry.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
