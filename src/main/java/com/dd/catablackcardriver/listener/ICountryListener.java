package com.dd.catablackcardriver.listener;

import android.view.View;

/**
 * Told which country row was tapped. The position can be NO_POSITION (-1) while the list is laid out.
 */
public interface ICountryListener {
    void onCountrySelected(View v, int position);
}
