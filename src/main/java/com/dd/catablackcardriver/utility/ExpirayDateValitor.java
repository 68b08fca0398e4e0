package com.dd.catablackcardriver.utility;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;

import java.util.Calendar;

/**
 * Card expiry "MM/yy". As a filter it keeps the text to a month of up to two digits, "/" and a
 * year of up to two digits, adding the "/" when a third digit is typed after the month. As a
 * watcher it records the text, so hasFullLength and isValid describe the last edit.
 */
public class ExpirayDateValitor implements TextWatcher, InputFilter {
    private static final String PARTIAL = "\\d{0,2}(/\\d{0,2})?";
    private String mText = "";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end)
            return null; // deletions are always allowed
        String inserted = source.subSequence(start, end).toString();
        String result = dest.subSequence(0, dstart) + inserted + dest.subSequence(dend, dest.length());
        if (result.matches(PARTIAL))
            return null;
        // "12" + "3" at the end becomes "12/3".
        String withSlash = dest.subSequence(0, dstart) + "/" + inserted + dest.subSequence(dend, dest.length());
        if (dstart == 2 && dend == dest.length() && dest.toString().indexOf('/') < 0 && withSlash.matches(PARTIAL))
            return "/" + inserted;
        return "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mText = s.toString().trim();
    }

    /**
     * A month and a two-digit year have been entered, e.g. "03/27" or "3/27".
     */
    public boolean hasFullLength() {
        return mText.matches("\\d{1,2}/\\d{2}");
    }

    /**
     * A month from 1 to 12, not before the current month.
     */
    public boolean isValid() {
        if (!hasFullLength())
            return false;
        String[] parts = mText.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = 2000 + Integer.parseInt(parts[1]);
        if (month < 1 || month > 12)
            return false;
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        return year > currentYear || (year == currentYear && month >= now.get(Calendar.MONTH) + 1);
    }
}
