/*
 * Builds a dialog without a title bar offering camera and gallery rows and forwards the chosen row
 * to an IOptionSelector.
 */
package com.dd.catablackcardriver.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dd.catablackcardriver.R;

/**
 * Camera / gallery choice for a profile or vehicle photo. Each option calls back its selector and
 * closes the dialog.
 */
public class ProfilePicSelector {

    public interface IOptionSelector {
        void openCamera();

        void openGallery();
    }

    private Dialog mDialog;

    public ProfilePicSelector(Activity activity, final IOptionSelector selector) {
        mDialog = new Dialog(activity);
        // The feature request has to come before setContentView, since Android rejects feature
        // requests once content is set.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_profile_pic_selector);

        TextView tvCamera = mDialog.findViewById(R.id.tv_camera);
        TextView tvGallery = mDialog.findViewById(R.id.tv_gallery);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closed when the selector's camera
                // action starts; the gallery row does the same.
                mDialog.dismiss();
                selector.openCamera();
            }
        });
        tvGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                selector.openGallery();
            }
        });
    }
}
