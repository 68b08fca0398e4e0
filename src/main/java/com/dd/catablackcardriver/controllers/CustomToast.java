package com.dd.catablackcardriver.controllers;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a string resource or a text. Built with the application context, so it can
 * still be used from a network callback after the screen that created it has gone.
 */
public class CustomToast {

    private Context mContext;

    public CustomToast(Context context) {
        // A fragment's getContext() is null once it is detached; keep whatever was given then.
        this.mContext = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public void showToast(int stringResId) {
        if (mContext == null) {
            return;
        }
        Toast.makeText(mContext, stringResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null or empty message shows nothing, e.g. a Throwable without a message.
     */
    public void showToast(String message) {
        if (mContext == null || message == null || message.isEmpty()) {
            return;
        }
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
