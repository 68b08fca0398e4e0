package com.dd.catablackcardriver.listener;

import android.view.View;

/**
 * Told which drawer row was tapped, before the highlight moves.
 */
public interface IItemClickListener {
    void onClick(View v, int position);
}
