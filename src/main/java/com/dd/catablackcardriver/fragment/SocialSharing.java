/*
 * Shows four image buttons, each of which opens a link taken from a string resource in whichever
 * app handles a view intent. initializeViews, run from onViewCreated, looks the buttons up and
 * makes this fragment their click listener. onClick picks the string by button id and hands it to
 * openUrl, which launches the intent or reports an empty link.
 */
package com.dd.catablackcardriver.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.controllers.CustomToast;

public class SocialSharing extends BaseFragment implements View.OnClickListener {

    ImageButton facebook;
    ImageButton linkedin;
    ImageButton yelp;
    ImageButton twitter;
    private CustomToast customToast;

    @Override
    public int getNameID() {
        return R.string.tsocial;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Buttons are looked up in the activity's view hierarchy rather than in the view passed to
     * onViewCreated.
     */
    public void initializeViews() {
        twitter = getActivity().findViewById(R.id.twitter);
        facebook = getActivity().findViewById(R.id.facebook);
        yelp = getActivity().findViewById(R.id.yelp);
        linkedin = getActivity().findViewById(R.id.linkedin);
        customToast = new CustomToast(getActivity());
        twitter.setOnClickListener(this);
        facebook.setOnClickListener(this);
        yelp.setOnClickListener(this);
        linkedin.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_sharing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Any id other than the four buttons falls to default and does nothing.
        switch (v.getId()) {
            case R.id.facebook:
                openUrl(getString(R.string.facebook));
                break;
            case R.id.twitter:
                openUrl(getString(R.string.twitter));
                break;
            case R.id.linkedin:
                openUrl(getString(R.string.linkedin));
                break;
            case R.id.yelp:
                openUrl(getString(R.string.yelp));
                break;
            default:
                break;
        }
    }

    /**
     * A null or empty string shows a toast and launches nothing; when no installed app can handle
     * the intent, the error is logged and the user gets no message.
     */
    private void openUrl(String url) {
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(SocialSharing.class.getSimpleName(), e.getMessage());
            }
        } else {
            customToast.showToast(getString(R.string.url_is_empty));
        }
    }

}
