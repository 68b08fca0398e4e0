package com.dd.catablackcardriver.controllers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.fragment.AdditionalCharges;

/**
 * Keeps AdditionalCharges' running total in step with one field. An amount field adds the change
 * (new - old), the extra hours field adds the change times the hourly fee, the discount field
 * takes the change away, and the miles field sets totalMiles and asks for the miles charge. Empty
 * or unparseable text counts as 0.
 */
public class GenericTextWatcher implements TextWatcher {

    private AdditionalCharges fragment;
    private EditText editText;
    private double oldValue;

    public GenericTextWatcher(AdditionalCharges fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        oldValue = parse(s.toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        double newValue = parse(text);
        int id = editText.getId();
        if (id == R.id.totalmiles) {
            // getTotalMilesTravelledCharges replaces the previous miles charge itself.
            fragment.totalMiles = isNumber(text) ? text : "0";
            fragment.getTotalMilesTravelledCharges();
        } else if (id == R.id.extrahours) {
            // Hours are priced at the vehicle's hourly fee from the extra-time reply.
            fragment.extraHours = isNumber(text) ? text : "0";
            fragment.addValues((newValue - oldValue) * fragment.hourlyCharges);
        } else if (id == R.id.discount) {
            fragment.subtractDiscount(newValue - oldValue);
        } else {
            // toll, extra stop, extra time and bodyguard charges
            fragment.addValues(newValue - oldValue);
        }
        oldValue = newValue;
    }

    private static boolean isNumber(String text) {
        try {
            double value = Double.parseDouble(text);
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double parse(String text) {
        String trimmed = text.trim();
        return isNumber(trimmed) ? Double.parseDouble(trimmed) : 0;
    }
}
