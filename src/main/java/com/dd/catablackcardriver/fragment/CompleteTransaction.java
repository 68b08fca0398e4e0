/*
 * Last payment step of a ride: when the view is created it reads the price, booking and card from
 * AppController's current session, shows the grand total and a card reference, and disables the
 * charge button when the booking or card is missing. A tap sends ChargeBooking with the price's
 * charge parts and the card's ids; a Success status opens Thankyou, anything else shows a toast.
 * The session objects are read once, so later changes to the session are not seen here. A price
 * must already be in the session, since its grand total is read without a check.
 */
package com.dd.catablackcardriver.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dd.catablackcardriver.BaseClass;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.CreditCardInfo;
import com.dd.catablackcardriver.model.PriceModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the grand total and the card in use, and charges the session's booking with the session
 * price. On success Thankyou opens; the session is refreshed there.
 */
public class CompleteTransaction extends BaseFragment implements View.OnClickListener {

    private TextView tvTotal;
    private TextView tvCard;
    private Button btnCharge;
    private ProgressBar pbWait;
    private CustomToast cToast;
    private IApiInterface mClient;
    private PriceModel mPrice;
    private BookingModel mBooking;
    private CreditCardInfo mCard;

    @Override
    public int getNameID() {
        return R.string.tcompletetransaction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complete_transaction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    private void initializeViews(View view) {
        tvTotal = view.findViewById(R.id.tv_total);
        tvCard = view.findViewById(R.id.tv_card);
        btnCharge = view.findViewById(R.id.btn_charge);
        pbWait = view.findViewById(R.id.pb_wait);

        cToast = new CustomToast(getContext());
        mClient = ApiClient.getClient().create(IApiInterface.class);

        // These references are held for the fragment's lifetime; chargeBooking uses them as they
        // were when the view was created.
        mPrice = AppController.getmCurrentSession().getCurrentPrice();
        mBooking = AppController.getmCurrentSession().getCurrentBooking();
        mCard = AppController.getmCurrentSession().getCurrentCreditCard();

        // total_amount is a format string that receives the grand total.
        tvTotal.setText(String.format(getString(R.string.total_amount), mPrice.getGrandTotal()));

        if (mCard != null) {
            // The gateway decides which profile identifies the card, as in UseCreditCard.
            String cardRef = Common.isPaymentGatewayStripe() ? mCard.getStripeCustomerId() : String.valueOf(mCard.getPaymentProfileId());
            tvCard.setText(String.format(getString(R.string.card_in_use), cardRef));
        }

        // Without a booking or a card there is nothing to charge.
        if (mBooking == null || mCard == null) {
            // Half opacity marks the button as unusable; chargeBooking is reached only through
            // this button, so it never runs with a null booking or card.
            btnCharge.setEnabled(false);
            btnCharge.setAlpha(0.5f);
        }
        btnCharge.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_charge) {
            chargeBooking();
        }
    }

    /**
     * Parking and gratuity are not collected by the driver and go as 0. The extra time is sent as
     * waiting and the extra hours' amount (hours x hourly fee) as misc2.
     */
    private void chargeBooking() {
        pbWait.setVisibility(View.VISIBLE);
        // Disabling stops a second charge while the first is pending; the callbacks enable it
        // again when the fragment is still attached.
        btnCharge.setEnabled(false);
        // Arguments follow the order of the interface method; e.g. 2 extra hours at an hourly fee
        // of 40 send 80 in the misc2 position.
        mClient.chargeBooking("ChargeBooking", mBooking.bookingId, mPrice.getAmountForToll(), 0, mPrice.getExtraStops(),
                mPrice.getExtraTime(), mPrice.getAdditionalBodyguardCharges(), mPrice.getDiscount(),
                mPrice.getExtraHour() * mPrice.getHourlyFee(), 0,
                mCard.getPaymentProfileId(), mCard.getStripeCustomerId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The reply can arrive after the fragment has left the screen.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                pbWait.setVisibility(View.GONE);
                btnCharge.setEnabled(true);
                try {
                    // Retrofit leaves body() null for a non-2xx status, so an HTTP error also
                    // shows the generic failure text.
                    if (response.body() == null) {
                        cToast.showToast(R.string.executionfail);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Status must match "Success" exactly; otherwise the ErrorMessage text is
                    // shown, and no toast appears when that key is missing too.
                    if (jsonObject.optString("Status").equals("Success")) {
                        ((BaseClass) getActivity()).replaceFragment(new Thankyou(), true);
                    } else {
                        cToast.showToast(jsonObject.optString("ErrorMessage"));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    cToast.showToast(R.string.executionfail);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Views are touched only while the fragment is attached; the toast uses the
                // application context, so it is attempted either way.
                if (getActivity() != null && isAdded()) {
                    pbWait.setVisibility(View.GONE);
                    btnCharge.setEnabled(true);
                }
                cToast.showToast(t.getMessage());
            }
        });
    }
}
