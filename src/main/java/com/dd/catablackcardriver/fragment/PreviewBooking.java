/*
 * Shows the driver a price breakdown for the session's current booking before the transaction is
 * completed. initializeViews binds the views, keeps Done disabled, takes the price model and
 * booking from the session, and calls getPreviewDetails only when a booking exists. That request's
 * callback writes the reply's prices into the price model, sets the model back on the session,
 * fills the views through setViews and then enables Done. Done opens CompleteTransaction and
 * Cancel pops the back stack.
 */
package com.dd.catablackcardriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dd.catablackcardriver.BaseClass;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.PriceModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.UiHelpers;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class PreviewBooking extends BaseFragment implements View.OnClickListener {

    private TextView tvVehicleName;
    private TextView tvBaseRate;
    private TextView tvBodyguardRate;
    private TextView tvChildSeat;
    private TextView tvMeetGreet;
    private TextView tvProcessingFee;
    private TextView tvPromoDiscount;
    private TextView tvAddtionalAmount;
    private TextView tvGoldDiscount;
    private TextView tvToTalBaseRate;
    private TextView tvGrandTotal;
    private Button btnDone;
    private Button btnCancel;
    private CustomToast cToast;
    /**
     * Price model taken from the session; getPreviewDetails writes the reply's figures into it and
     * setViews reads them back for display.
     */
    private PriceModel mRidePrice;
    /**
     * Booking taken from the session; its bookingId is sent in the preview request and its
     * vehicleType is shown as the vehicle name.
     */
    private BookingModel mCurrentBooking;
    private ProgressBar pbWait;
    /**
     * Made visible only once a successful response arrives, together with hiding pbWait.
     */
    private ScrollView sv_main;
    /**
     * Bodyguard row, revealed by setViews only when a positive bodyguard charge is present.
     */
    private LinearLayout llBodyguard;
    private IApiInterface mClient;

    @Override
    public int getNameID() {
        return R.string.name_fragment_preview_booking;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_preview_booking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);
    }

    private void initializeViews(View view) {

        tvVehicleName = view.findViewById(R.id.tv_vehicle_name);
        tvBaseRate = view.findViewById(R.id.tv_price);
        tvBodyguardRate = view.findViewById(R.id.tv_bodyguard_rate);
        tvChildSeat = view.findViewById(R.id.tv_childSeat);
        tvMeetGreet = view.findViewById(R.id.tv_meetGreet);
        tvProcessingFee = view.findViewById(R.id.tv_processing_fee);
        tvToTalBaseRate = view.findViewById(R.id.tv_t_base_price);
        tvPromoDiscount = view.findViewById(R.id.tv_promo_discount);
        tvAddtionalAmount = view.findViewById(R.id.tv_additional_amount);
        tvGoldDiscount = view.findViewById(R.id.tv_gold_discount);
        tvGrandTotal = view.findViewById(R.id.tv_total);
        btnDone = view.findViewById(R.id.done);
        btnCancel = view.findViewById(R.id.cancel);

        sv_main = view.findViewById(R.id.sv_main);
        pbWait = view.findViewById(R.id.pb_wait);
        llBodyguard = view.findViewById(R.id.ll_bodyguard);

        // Done stays disabled and dimmed until getPreviewDetails has read a reply's prices.
        btnDone.setEnabled(false);
        btnDone.setAlpha(0.5f);

        btnCancel.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        cToast = new CustomToast(getContext());

        // Prices parsed from the reply are written into this model, which is then set back on the
        // session so later screens see the same figures.
        mRidePrice = AppController.getmCurrentSession().getCurrentPrice();

        // mCurrentBooking is only assigned when the session holds a booking. getPreviewDetails
        // reads its bookingId, so it is only called then.
        if (AppController.getmCurrentSession().getCurrentBooking() != null) {
            mCurrentBooking = AppController.getmCurrentSession().getCurrentBooking();
        }

        // Retrofit service that sends the preview request.
        mClient = ApiClient.getClient().create(IApiInterface.class);

        // With no booking in the session the request is never sent, so Done stays disabled and the
        // price views keep their layout values.
        if (mCurrentBooking != null)
            getPreviewDetails();


    }

    /**
     * Requests the driver preview for the current booking id. The content is shown as soon as any
     * response arrives, and Done is enabled once the prices are read.
     */
    private void getPreviewDetails() {

        //api call
        mClient.getDriverPreviewDetails("GetBookingDetailsForDriverPreview", mCurrentBooking.bookingId
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    // Returning here skips the visibility change below, so the content stays
                    // hidden and only the failure toast appears.
                    onFailure(call, new HttpException(response));
                    return;
                }

                //setting booking details
                sv_main.setVisibility(View.VISIBLE);
                pbWait.setVisibility(View.GONE);

                try {

                    // The body is read as one string and parsed as a single JSON object; a read or
                    // parse error drops to the catch.
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    // A reply carrying a Status key is not treated as prices: nothing is set,
                    // setViews is not called and Done stays disabled.
                    if (!jsonObject.has("Status")) {

                        // The promo percentage defaults to 0 when the key is missing or null, so a
                        // reply without PromoCodePercentage stores 0 on the model.
                        double promoCode = 0.0;

                        if (jsonObject.has("PromoCodePercentage") && !jsonObject.isNull("PromoCodePercentage")) {
                            promoCode = jsonObject.getDouble("PromoCodePercentage");
                        }

                        // These six keys are read with getDouble, which throws JSONException if
                        // one is missing or not numeric; fields already set stay changed on the
                        // model, while the session update, setViews and enabling Done are skipped.
                        mRidePrice.setBasePrice(jsonObject.getDouble("BasePrice"));
                        mRidePrice.setChildSeatPrice(jsonObject.getDouble("ChildSeatPrice"));
                        mRidePrice.setMeetAndGreetPrice(jsonObject.getDouble("MeetNGreetPrice"));
                        mRidePrice.setTotalBasePrice(jsonObject.getDouble("TotalBasePrice"));
                        mRidePrice.setProcessingFee(jsonObject.getDouble("ProcessingFee"));
                        mRidePrice.setExtraHourCharges(jsonObject.getDouble("ExtraHourCharges"));
                        mRidePrice.setPromoCodeDiscount(promoCode);

                        // isNull is also true for a missing key, so without
                        // goldenMemberShipDiscount the model keeps whatever gold discount it
                        // already had.
                        if (!jsonObject.isNull("goldenMemberShipDiscount"))
                            mRidePrice.setGoldMemberShipDiscount(jsonObject.getDouble("goldenMemberShipDiscount"));
                        // Bodyguard charges are read only when the feature flag is on, the reply
                        // says a bodyguard is required and a non-null charge is present; in every
                        // other case the model's previous bodyguard value is kept.
                        if (Common.isToShowBodyguard() && jsonObject.has("IsBodyGuardRequired") && !jsonObject.isNull("IsBodyGuardRequired")) {
                            boolean bodyguardStatus = jsonObject.getBoolean("IsBodyGuardRequired");

                            if (bodyguardStatus && jsonObject.has("BodyGuardCharges") && !jsonObject.isNull("BodyGuardCharges")) {
                                double bodyguardCharges = jsonObject.getDouble("BodyGuardCharges");

                                mRidePrice.setBodyguardCharges(bodyguardCharges);
                            }
                        }

                        AppController.getmCurrentSession().setCurrentPrice(mRidePrice);

                        //set viewss
                        setViews();
                        // Done is enabled only when the prices above were all read.
                        btnDone.setEnabled(true);
                        btnDone.setAlpha(1.0f);

                    }

                } catch (IOException | JSONException e) {

                    // Read and parse errors are only logged: no toast is shown for them and Done
                    // remains disabled.
                    e.printStackTrace();
                }
            }

            // On failure the progress bar goes and the driver is told; Done remains disabled.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pbWait.setVisibility(View.GONE);
                cToast.showToast(R.string.executionfail);
            }
        });

    }

    /**
     * To set base UI view
     */
    private void setViews() {

        // Each figure is formatted by UiHelpers.getPriceForDisplay; the additional amount, promo
        // value, gold value and grand total come from PriceModel's own getters rather than
        // straight from keys in the reply.
        tvVehicleName.setText(mCurrentBooking.vehicleType);
        tvBaseRate.setText(UiHelpers.getPriceForDisplay(mRidePrice.getBasePrice()));
        tvChildSeat.setText(UiHelpers.getPriceForDisplay(mRidePrice.getChildSeatPrice()));
        tvAddtionalAmount.setText(UiHelpers.getPriceForDisplay(mRidePrice.getAdditionalAmount()));
        tvMeetGreet.setText(UiHelpers.getPriceForDisplay(mRidePrice.getMeetAndGreetPrice()));
        tvProcessingFee.setText(UiHelpers.getPriceForDisplay(mRidePrice.getProcessingFee()));
        tvPromoDiscount.setText(UiHelpers.getPriceForDisplay(mRidePrice.getPromoDiscountedValue()));
        tvToTalBaseRate.setText(UiHelpers.getPriceForDisplay(mRidePrice.getTotalBasePrice()));
        tvGrandTotal.setText(UiHelpers.getPriceForDisplay(mRidePrice.getGrandTotal()));
        tvGoldDiscount.setText(UiHelpers.getPriceForDisplay(mRidePrice.getGoldMemberDiscountValue()));


        // The row is shown only with the flag on and a charge above 0; when the condition fails,
        // nothing here hides it.
        if (Common.isToShowBodyguard() && mRidePrice.getBodyguardCharges() > 0) {
            llBodyguard.setVisibility(View.VISIBLE);
            tvBodyguardRate.setText(UiHelpers.getPriceForDisplay(mRidePrice.getBodyguardCharges()));
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Cancel returns to the previous back-stack entry.
            case R.id.cancel:
                getFragmentManager().popBackStack();
                break;

            // The host activity is cast to BaseClass, so this screen has to run inside one for
            // Done to open CompleteTransaction.
            case R.id.done:

                ((BaseClass) getActivity()).replaceFragment(new CompleteTransaction(), true);
                break;
        }


    }
}
