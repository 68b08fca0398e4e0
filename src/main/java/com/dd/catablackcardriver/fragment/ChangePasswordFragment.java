/*
 * Lets the logged-in driver change their password. The button first checks that the new and
 * confirmation fields match, then posts the old and new passwords with the driver id while a
 * progress bar shows. When the reply's Status is success, the fields are cleared and the fragment
 * pops off the back stack. Otherwise the server message is shown and the old-password field
 * shakes. HTTP error statuses and network failures both end in the no-internet toast.
 */
package com.dd.catablackcardriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    EditText mEtOldPassword, mEtNewPassword, mEtConfirmPassword;
    Button mBtnChangePassword;
    ProgressBar pbDialog;
    private IApiInterface mApiClient;
    CustomToast customToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    private void initializeViews(View view) {
        mEtOldPassword = view.findViewById(R.id.et_old_password);
        mEtNewPassword = view.findViewById(R.id.et_new_password);
        mEtConfirmPassword = view.findViewById(R.id.et_confirm_password);
        mBtnChangePassword = view.findViewById(R.id.changePassword);
        pbDialog = view.findViewById(R.id.pb_wait_dialog);
        mBtnChangePassword.setOnClickListener(this);
        mApiClient = ApiClient.getClient().create(IApiInterface.class);
        customToast = new CustomToast(getContext());
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.changePassword:
                if (newAndConfirmPassValidated())
                    changePassword();
                break;
        }
    }

    private boolean newAndConfirmPassValidated() {
        // Only the match is checked here, after trimming, e.g. "abc " and "abc" pass; an empty
        // pair also passes.
        if (mEtNewPassword.getText().toString().trim().equals(mEtConfirmPassword.getText().toString().trim())) {
            return true;
        } else {
            new CustomToast(getContext()).showToast(getString(R.string.match_error));
            return false;
        }
    }

    private void changePassword() {
        pbDialog.setVisibility(View.VISIBLE);
        // The untrimmed field texts are sent, so "abc " goes out with its space.
        Call<ResponseBody> call = mApiClient.changePassword("ChangePasswordDriver",
                mEtOldPassword.getText().toString(),
                mEtNewPassword.getText().toString(),
                AppController.getmLoginDriver().getDriverId());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                pbDialog.setVisibility(View.GONE);
                try {
                    String jsonResponseString = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonResponseString);
                    // A reply without Status changes nothing beyond hiding the progress bar.
                    if (jsonObject.has("Status")) {
                        // Compares case-insensitively, so "Success" and "SUCCESS" both count.
                        if (jsonObject.getString("Status").toLowerCase().equals("success")) {
                            customToast.showToast(R.string.success_change_password);
                            mEtOldPassword.setText("");
                            mEtNewPassword.setText("");
                            mEtConfirmPassword.setText("");
                            // Checked because the fragment may no longer be attached when the
                            // reply arrives.
                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStack();
                            }

                        } else {
                            String message = jsonObject.getString("Message");
                            customToast.showToast(message);
                            // Shakes the old-password field using R.anim.shake_anim to draw
                            // attention to it.
                            shakeView(mEtOldPassword);
                        }
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pbDialog.setVisibility(View.GONE);
                customToast.showToast(R.string.message_no_internet);
            }
        });
    }

    public void shakeView(View view) {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim);
        view.startAnimation(shake);
    }


    @Override
    public int getNameID() {
        return R.string.name_fragment_change_password;
    }
}
