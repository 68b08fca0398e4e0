/*
 * Shows the given countries as a vertical list in a dialog without a title bar; the dialog hands
 * the listener to the adapter and has no tap handling of its own.
 */
package com.dd.catablackcardriver.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.adapter.CountrySpinnerAdapter;
import com.dd.catablackcardriver.listener.ICountryListener;
import com.dd.catablackcardriver.model.Country;

import java.util.ArrayList;

/**
 * Lists the countries with CountrySpinnerAdapter. A tap goes to the listener, which dismisses
 * the dialog itself.
 */
public class CountrySpinnerDialog extends Dialog {

    public CountrySpinnerDialog(Activity activity, ArrayList<Country> list, ICountryListener listener) {
        super(activity);
        // Window features must be requested before setContentView, otherwise Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_spinner);

        RecyclerView rvCountries = findViewById(R.id.rv_countries);
        rvCountries.setLayoutManager(new LinearLayoutManager(activity));
        rvCountries.setAdapter(new CountrySpinnerAdapter(activity, list, listener));
    }
}
