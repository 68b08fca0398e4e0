/*
 * Signs a driver in: a driver already held by AppController skips the form, otherwise the email
 * and password are checked locally and sent to the LoginDriver action. A successful reply is
 * parsed into a UserModel, stored in AppController and followed by MainActivity. The views, the
 * API client and the toast helper are only set up when the form is shown, so loginDriver and
 * shakeView rely on onCreate having run past its early return. Rejections, unreadable replies and
 * network errors end with the button enabled again and the form still open for another try.
 */
package com.dd.catablackcardriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.model.UserModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.ValidationHelpers;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in screen opened by Splash. A driver already stored in AppController skips the form and
 * goes straight to MainActivity.
 */
public class SignIn extends AppCompatActivity {

    /**
     * Built in onCreate and left null when the early return to MainActivity is taken.
     */
    private IApiInterface mApiClient;
    private CustomToast customToast;
    private EditText et_email;
    private EditText et_password;
    private Button btn_sign_in;
    private ProgressBar pb_wait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means no views are looked up and no listeners are set;
        // openMainActivity has already finished this screen.
        if (AppController.getmLoginDriver() != null) {
            openMainActivity();
            return;
        }

        setContentView(R.layout.activity_sign_in);
        mApiClient = ApiClient.getClient().create(IApiInterface.class);
        customToast = new CustomToast(this);

        et_email = findViewById(R.id.et_email);
        et_password = findViewById(R.id.et_password);
        btn_sign_in = findViewById(R.id.btn_sign_in);
        pb_wait = findViewById(R.id.pb_wait);
        TextView tv_forgot_password = findViewById(R.id.tv_forgot_password);

        tv_forgot_password.setOnClickListener(v -> startActivity(new Intent(SignIn.this, ForgotPassword.class)));

        btn_sign_in.setOnClickListener(v -> {
            // Email is checked first, then the password; the first failing field is shaken.
            String emailResponse = ValidationHelpers.validateEmailAddress(et_email.getText().toString().trim());
            // The helper returns the literal "validated" on success and otherwise an error text,
            // which becomes the toast as it is.
            if (!emailResponse.equals("validated")) {
                customToast.showToast(emailResponse);
                shakeView(et_email);
                return;
            }
            // The password is not trimmed, unlike the email, so leading or trailing spaces are
            // checked and sent as typed.
            String passwordResponse = ValidationHelpers.validatePasswordField(et_password.getText().toString());
            if (!passwordResponse.equals("validated")) {
                customToast.showToast(passwordResponse);
                shakeView(et_password);
                return;
            }
            // The fields are read again here, with the same trimming as during validation, so the
            // values sent are the ones that passed.
            loginDriver(et_email.getText().toString().trim(), et_password.getText().toString());
        });
    }

    /**
     * Sends the credentials with the device id as token and "android" as the device type. The
     * button stays disabled while the request is in flight.
     */
    private void loginDriver(String email, String password) {
        // Disabling the button stops a second tap from sending another request while this one is
        // pending; both callbacks enable it again.
        pb_wait.setVisibility(View.VISIBLE);
        btn_sign_in.setEnabled(false);
        mApiClient.loginDriver("LoginDriver", email, password, ValidationHelpers.helpGetDeviceId(this), "android")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        pb_wait.setVisibility(View.GONE);
                        btn_sign_in.setEnabled(true);
                        try {
                            // Retrofit leaves body() null for a non-2xx status, so an HTTP error
                            // also ends here with the generic message.
                            if (response.body() == null) {
                                customToast.showToast(R.string.login_failed);
                                return;
                            }
                            // string() reads the whole body; an IOException there or malformed
                            // JSON drops to the catch below.
                            JSONObject respObj = new JSONObject(response.body().string());
                            // optString gives "" when Status is missing, so a reply without it is
                            // treated as a rejection.
                            if (respObj.optString("Status").equals("Success")) {
                                // setmLoginDriver also writes the driver to preferences, so the
                                // next start finds it and skips this form.
                                AppController.setmLoginDriver(UserModel.fromJson(respObj));
                                openMainActivity();
                            } else {
                                // The fallback text is used only when the ErrorMessage key is
                                // missing from the reply.
                                customToast.showToast(respObj.optString("ErrorMessage", getString(R.string.login_failed)));
                                shakeView(et_password);
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            customToast.showToast(R.string.login_failed);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        pb_wait.setVisibility(View.GONE);
                        btn_sign_in.setEnabled(true);
                        // A Throwable whose message is null shows no toast, because CustomToast
                        // ignores null text.
                        customToast.showToast(t.getMessage());
                    }
                });
    }

    private void openMainActivity() {
        // finish() takes SignIn off the back stack, so Back from MainActivity does not return to
        // the form.
        startActivity(new Intent(SignIn.this, MainActivity.class));
        finish();
    }

    // function to add shake animation for edit text view
    public void shakeView(View v) {
        // The animation is loaded from the shake_anim resource on each call and started on the
        // view passed in.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim);
        v.startAnimation(shake);
    }
}
