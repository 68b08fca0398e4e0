/*
 * Sends the logged-in driver's ride-now choice to the server. On a Success status it stores the
 * choice in the cached login model and shows a toast; on any other status it toasts the server's
 * ErrorMessage. Every outcome, including an error status, a parse error and a transport failure,
 * ends by refreshing the drawer adapter so its rows are redrawn.
 */
package com.dd.catablackcardriver.network;

import android.util.Log;

import com.dd.catablackcardriver.adapter.DrawerAdapter;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.model.UserModel;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RideNowSwitchHandler {

    private IApiInterface iApiInterface;
    private DrawerAdapter drawerAdapter;
    private CustomToast ctoast;

    /**
     * The adapter supplies both the list that gets refreshed and the context used for toasts.
     */
    public RideNowSwitchHandler(DrawerAdapter drawerAdapter) {
        iApiInterface = ApiClient.getClient().create(IApiInterface.class);
        this.drawerAdapter = drawerAdapter;
        ctoast = new CustomToast(drawerAdapter.context);
    }


    public void toggleSwitch(final boolean isRideNow)
    {
        // The driver id is read when the call is built, so AppController must already hold a login
        // driver at that point.
        Call<ResponseBody> responseBodyCall = iApiInterface.switchRideNowOption("SwitchRideNow", AppController.getmLoginDriver().getDriverId(), isRideNow);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    // string() reads the body only once and may throw IOException. A read or parse
                    // error skips the toast but still reaches the refresh below.
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.i("ab", obj.toString());

                    if(obj.getString("Status").equals("Success"))
                    {
                        UserModel userModel = AppController.getmLoginDriver();
                        userModel.setRideNow(isRideNow);
                        // The model is written back through the setter so the stored login driver
                        // carries the new flag.
                        AppController.setmLoginDriver(userModel);
                        ctoast.showToast("Ride now option switched " + (isRideNow ? "on" : "off"));
                    }

                    else
                    {
                        ctoast.showToast(obj.getString("ErrorMessage"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                drawerAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures show no toast, so redrawing the drawer is their only visible effect.
                drawerAdapter.notifyDataSetChanged();
            }
        });
    }
}
