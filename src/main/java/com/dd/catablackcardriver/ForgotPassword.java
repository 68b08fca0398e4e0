package com.dd.catablackcardriver;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Helpers;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Activity is to forgot password, when called. It shows UI for forgot passworrd
 */
public class ForgotPassword extends AppCompatActivity {

    private IApiInterface mApiClient;
    private CustomToast customToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        mApiClient = ApiClient.getClient().create(IApiInterface.class);

        customToast = new CustomToast(this);
        final EditText et_email = findViewById(R.id.et_email);
        TextView btn_save = findViewById(R.id.save);
        TextView btn_cancel = findViewById(R.id.cancel);
        final ProgressBar pb_wait_dialog = findViewById(R.id.pb_wait_dialog);
        ImageButton mIbBack = findViewById(R.id.backbutton);

        mIbBack.setOnClickListener(v -> finish());

        btn_save.setOnClickListener(v -> {
            //validate email first, if validated then only call forgot password
            String response = Helpers.validateEmailAddress(et_email.getText().toString(), ForgotPassword.this);
            if (response.equals("validated")) {
                forgotPassword(et_email, pb_wait_dialog);
            } else {
                customToast.showToast(response);
                shakeView(et_email);
            }
        });

        btn_cancel.setOnClickListener(v -> finish());

    }

    /**
     * function to perform forgot password ochestration
     * @param et_email email address entered by driver
     * @param pb_wait_dialog progressbar view
     */
    private void forgotPassword(final EditText et_email, final ProgressBar pb_wait_dialog) {
        pb_wait_dialog.setVisibility(View.VISIBLE);
        mApiClient.forgotPassword("sendPasswordToDriverEmail", et_email.getText().toString())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // An error status has no body and is handled as a failure.
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        pb_wait_dialog.setVisibility(View.GONE);
                        try {
                            String strRes = response.body().string();
                            JSONObject respObj = new JSONObject(strRes);
                            if (respObj.has("Status")) {
                                if (respObj.getString("Status").toLowerCase().equals("success")) { // If successfully sent email to driver
                                    //then just quit can see for further forgot password process
                                    // to check for email
                                    customToast.showToast(R.string.success_forgot_password);
                                    finish();
                                } else {  //get error message string
                                    String error_msg = respObj.getString("ErrorMessage");
                                    customToast.showToast(error_msg);
                                    shakeView(et_email);
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        pb_wait_dialog.setVisibility(View.GONE);
                        showNoConnectivityDialog(t.toString());
                    }
                });
    }

    // function to add shake animation for edit text view
    public void shakeView(View v) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim);
        v.startAnimation(shake);
    }


    /*
     * function to shoe no connectivity dialog, when network calls fails due to no
     * connectivity
     */
    public void showNoConnectivityDialog(String error_msg) {
        customToast.showToast(error_msg);
    }
}
