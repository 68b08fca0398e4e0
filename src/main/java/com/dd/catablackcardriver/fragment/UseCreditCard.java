/*
 * Loads the passenger's saved credit card and lets the driver confirm it, replace it or add one.
 * intializeViews binds the views, shows the progress bar, takes the passenger id from the
 * session's current ride and requests the card list. The callback shows either the first card or
 * an add-card prompt, and for a card it stores a CreditCardInfo in the session. Confirm opens
 * PreviewBooking, replace and add both open AddCreditCard, and cancel pops the back stack.
 */
package com.dd.catablackcardriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.model.CreditCardInfo;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UseCreditCard extends BaseFragment implements View.OnClickListener {

    private LinearLayout parentCreditCardLl;
    private LinearLayout pleaseAddCardLl;
    private TextView cardNumberTv;
    private TextView expireDateTv;
    private TextView cardTypeTv;
    private Button confirmBt;
    private Button replaceCardBt;
    private Button addCardBt;
    private Button cancelBt;
    /**
     * Stays 0 when the session has no current ride, and 0 is then sent in the request.
     */
    private int passengerId;
    private ProgressBar progressBar;
    /**
     * Id of the first card in the reply, also passed into the CreditCardInfo stored on the
     * session.
     */
    private int creditCardId;
    private CustomToast ctoast;
    private IApiInterface apiInterface;

    @Override
    public int getNameID() {
        return R.string.tusecard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_use_credit_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intializeViews(view);

    }

    private void intializeViews(View view) {
        parentCreditCardLl = view.findViewById(R.id.parentCreditCard);
        pleaseAddCardLl = view.findViewById(R.id.addcardview);
        cardNumberTv = view.findViewById(R.id.cardno);
        expireDateTv = view.findViewById(R.id.expiredate);
        cardTypeTv = view.findViewById(R.id.cardtype);
        confirmBt = view.findViewById(R.id.confirm);
        replaceCardBt = view.findViewById(R.id.replacecreditcard);
        addCardBt = view.findViewById(R.id.addcard);
        cancelBt = view.findViewById(R.id.cancel);

        confirmBt.setOnClickListener(this);
        replaceCardBt.setOnClickListener(this);
        addCardBt.setOnClickListener(this);
        cancelBt.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progressbar);

        ctoast = new CustomToast(getContext());
        apiInterface = ApiClient.getClient().create(IApiInterface.class);
        // Shown until a reply is parsed; the failure path does not hide it.
        progressBar.setVisibility(View.VISIBLE);

        if(AppController.getmCurrentSession().getCurrentRide() != null) {
            passengerId = AppController.getmCurrentSession().getCurrentRide().getPassengerId();
        }

        // The request is sent on every view creation, so returning to this screen reloads the
        // card.
        getPassengerCreditCardInfo();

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

        switch (v.getId()) {
            // Confirm casts the activity straight to MainActivity, so it needs that host; the two
            // card buttons check the type first and do nothing otherwise.
            case R.id.confirm:
                ((MainActivity) getActivity()).replaceFragment(new PreviewBooking(), true);
                break;
            // Replace and add lead to the same AddCreditCard screen.
            case R.id.replacecreditcard:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).replaceFragment(new AddCreditCard(), true);
                }
                break;
            case R.id.addcard:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).replaceFragment(new AddCreditCard(), true);
                }
                break;
            case R.id.cancel:
                getFragmentManager().popBackStack();
                break;
        }

    }

    private void getPassengerCreditCardInfo(){
        apiInterface.getPassengerCreditCardInformation("GetCreditCardInfoByPassengerId", passengerId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // Skips all view work if the fragment was detached or is no longer visible by
                    // the time the reply arrives.
                    if(getActivity() == null || !isVisible()) {
                        return;
                    }

                    // The body is expected to be a JSON array, and only its first element is used
                    // even when several cards come back.
                    JSONArray jsonArray = new JSONArray(response.body().string());
                    // An empty list hides the card panel and shows the add-card prompt instead.
                    if(jsonArray.length() == 0){
                        progressBar.setVisibility(View.GONE);
                        pleaseAddCardLl.setVisibility(View.VISIBLE);
                        parentCreditCardLl.setVisibility(View.GONE);
                    }else{
                        progressBar.setVisibility(View.GONE);
                        parentCreditCardLl.setVisibility(View.VISIBLE);
                        pleaseAddCardLl.setVisibility(View.GONE);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        cardTypeTv.setText(jsonObject.getString("CardType"));
                        // The masked number returned by the server is placed into the
                        // maskedcreditcard resource format.
                        cardNumberTv.setText(String.format(getString(R.string.maskedcreditcard), jsonObject.getString("CreditCardMasked")));
                        expireDateTv.setText(jsonObject.getString("ExpirationDateTimeString"));
                        // Only one of the two profile ids is read, chosen by the payment gateway
                        // setting; the other keeps its initial value in the stored CreditCardInfo.
                        int paymentProfileId = 0;
                        String stripeCustomerId = "";
                        if (Common.isPaymentGatewayStripe()){
                            stripeCustomerId = jsonObject.getString("StripeCustomerProfileId");
                        } else {
                            paymentProfileId = jsonObject.getInt("ANetPaymentProfileId");
                        }
                        creditCardId = jsonObject.getInt("Id");
                        // Later payment screens read this card from the session, so it is set only
                        // when a card was actually parsed.
                        AppController.getmCurrentSession().setCurrentCreditCard(new CreditCardInfo(paymentProfileId, stripeCustomerId, creditCardId));
                    }
                } catch (Exception e) {

                    // Any error here, such as a null body or a missing key, is only logged; an
                    // error before the length check leaves the progress bar showing and both
                    // panels unchanged.
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only a toast is shown; the progress bar stays visible and the panels are not
                // changed.
                ctoast.showToast(R.string.executionfail);
            }
        });

    }
}
