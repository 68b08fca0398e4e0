/*
 * Screen where the driver enters extra trip charges (toll, stops, discount, extra hours, extra
 * time, miles and, when enabled, bodyguard) and sees a running total in totalCharges. addValues
 * and subtractDiscount change that total and redraw it. Two server lookups feed it: a miles charge
 * for distance beyond CHARGE_AFTER, and an extra-time charge for the minutes picked in the
 * spinner, which is written into extraTimeEt. Proceeding copies every value into the session
 * PriceModel before opening UseCreditCard. onDetach zeroes those values and the static POSITION.
 */
package com.dd.catablackcardriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.catablackcardriver.BaseClass;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.controllers.GenericTextWatcher;
import com.dd.catablackcardriver.model.AdditionalFeatureModel;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.PriceModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.UiHelpers;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The total starts from the session's stored additional amount, and the restored field values are
 * already part of it.
 */
public class AdditionalCharges extends BaseFragment implements View.OnClickListener {
    public CustomToast ctoast;
    /**
     * Running total shown on screen. Only addValues, subtractDiscount and the miles lookup change
     * it after the view is set up.
     */
    public double totalCharges;

    public String extraHours;
    public String extraTimeMin;
    public String totalMiles;
    /**
     * Filled from the extra-time response's VechilehourlyFee and copied to the session price as
     * the hourly fee in setValue.
     */
    public double hourlyCharges;

    private EditText et_bodyguard_charges;
    private LinearLayout ll_bodyguard;
    private View divider_bodyguard;

    public ProgressBar pb_totalMiles;
    private IApiInterface apiInterface;
    private EditText totalMilesEt;
    private EditText discountEt;
    private EditText tollAmountEt;
    private EditText extraStopEt;
    private EditText extraHoursEt;
    private EditText extraTimeEt;
    private TextView totalChargesEt;
    private Button proceedToPayment;
    private Spinner spinner_extraTime_et;
    /**
     * Miles up to this value cost nothing. Beyond it, only the excess is priced, so 60 miles sends
     * 6 to the server.
     */
    private static final int CHARGE_AFTER = 54;

    /**
     * The miles part currently inside totalCharges, kept so it can be taken out again before a new
     * lookup result replaces it.
     */
    public double milesCharges;
    public double additionalBodyguardCharges;
    private int bookingId;
    /**
     * Static, so it outlives each fragment instance. It holds the spinner index whose minutes were
     * last sent, and setDefaultValue resets it to 0.
     */
    private static int POSITION;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_additional_charges,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
    }

    private void initializeViews(View view) {

        et_bodyguard_charges = view.findViewById(R.id.et_bodyguard_rate);
        ll_bodyguard = view.findViewById(R.id.ll_bodyguard);
        divider_bodyguard = view.findViewById(R.id.divider_bodyguard);
        discountEt = view.findViewById(R.id.discount);
        spinner_extraTime_et = view.findViewById(R.id.spinner_extratime);
        extraTimeEt = view.findViewById(R.id.extratime);
        extraHoursEt = view.findViewById(R.id.extrahours);
        totalMilesEt = view.findViewById(R.id.totalmiles);
        extraStopEt = view.findViewById(R.id.extrastop);
        tollAmountEt = view.findViewById(R.id.toll);
        proceedToPayment = view.findViewById(R.id.proceedtopaymemt);
        totalChargesEt = view.findViewById(R.id.totalcharges);
        pb_totalMiles = view.findViewById(R.id.pb_total_miles);


        // Draws the field's current value, which is 0 on a fresh instance, until the stored total
        // is loaded and drawn again in setPricesForBackCase.
        setTotalChargesEt();

        // The adapter must exist before getItemAtPosition reads from it below.
        setSpinner();

        // These must be set before updateExtraHours below, which parses extraTimeMin with
        // Double.parseDouble and would throw on null. The minutes are the ones already sent
        // ("0" on the first visit), so coming back does not zero the extra time charge.
        extraHours = "0";
        extraTimeMin = (String) spinner_extraTime_et.getItemAtPosition(POSITION);
        proceedToPayment.setOnClickListener(this);
        ctoast = new CustomToast(getContext());
        apiInterface = ApiClient.getClient().create(IApiInterface.class);
        // With no current booking, bookingId stays 0 and no extra-hours request is sent.
        if (AppController.getmCurrentSession().getCurrentBooking() != null) {
            BookingModel booking_model = AppController.getmCurrentSession().getCurrentBooking();
            bookingId = booking_model.bookingId;

            // Transfer bookings hide the extra-hours views and skip the extra-time lookup
            // entirely.
            if (booking_model.bookingTypeId == Common.BookingType.Transfer_Type.getValue()) {
                ((View) extraHoursEt.getParent()).setVisibility(View.GONE);
                view.findViewById(R.id.ll_extra_hours).setVisibility(View.GONE);
            } else {
                updateExtraHours();
            }
        }
        // The total starts from the stored one, as the restored values below are already in it.
        totalCharges = AppController.getmCurrentSession().getCurrentPrice().getAdditionalAmount();
        setPricesForBackCase();
        // The bodyguard row stays as laid out unless the feature lookup runs and shows or hides
        // it.
        if (Common.isToShowBodyguard())
            getAdditionalFeatures();
        // The watchers are attached after setPricesForBackCase, so the restored text is not
        // counted again.
        discountEt.addTextChangedListener(new GenericTextWatcher(this, discountEt));
        extraHoursEt.addTextChangedListener(new GenericTextWatcher(this, extraHoursEt));
        extraStopEt.addTextChangedListener(new GenericTextWatcher(this, extraStopEt));
        tollAmountEt.addTextChangedListener(new GenericTextWatcher(this, tollAmountEt));
        totalMilesEt.addTextChangedListener(new GenericTextWatcher(this, totalMilesEt));
        extraTimeEt.addTextChangedListener(new GenericTextWatcher(this, extraTimeEt));


    }

    /**
     * Builds 24 choices: "0", then 10 to 120 in steps of 5. So index i from 1 up stands for 5 + 5i
     * minutes, and index 3 is "20".
     */
    private void setSpinner() {
        final ArrayList<String> extraTime = new ArrayList<>();
        extraTime.add(String.format(Locale.getDefault(), "%d", 0));
        for (int i = 10; i <= 120; i += 5) {
            extraTime.add(String.format(Locale.getDefault(), "%d", i));
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.car_seat_dropdown, R.id.text1, extraTime);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.car_seat_dropdown_item);
        spinner_extraTime_et.setAdapter(dataAdapter);
        spinner_extraTime_et.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A null item view is skipped, so neither extraTimeMin nor POSITION changes.
                if (view != null) {
                    extraTimeMin = extraTime.get(i);
                    // Re-selecting the index already sent skips the request, so the initial
                    // default selection makes no call. Going back to 0 sends 0 minutes.
                    if (POSITION != i) {
                        POSITION = i;
                        updateExtraHours();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clears every charge held in the session price and POSITION, so a later instance starts
        // from zero.
        setDefaultValue();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.proceedtopaymemt:
                // Must run before the next screen is shown, so it reads the values entered here.
                setValue();
                ((BaseClass) getActivity()).replaceFragment(new UseCreditCard(), true);
                break;
        }
    }

    /**
     * Each edit field is parsed with Helpers.getDoubleFromEt. The miles charge, total and hourly
     * fee come from fields kept in memory, not from the screen.
     */
    private void setValue() {
        PriceModel priceModel = AppController.getmCurrentSession().getCurrentPrice();
        priceModel.setAmountForToll(Helpers.getDoubleFromEt(tollAmountEt));
        priceModel.setMilesTraveledCharges(milesCharges);
        priceModel.setExtraStops(Helpers.getDoubleFromEt(extraStopEt));
        priceModel.setExtraHour(Helpers.getDoubleFromEt(extraHoursEt));
        priceModel.setAdditionalBodyguardCharges(Helpers.getDoubleFromEt(et_bodyguard_charges));
        priceModel.setDiscount(Helpers.getDoubleFromEt(discountEt));
        priceModel.setExtraTime(Helpers.getDoubleFromEt(extraTimeEt));
        priceModel.setAdditionalAmount(totalCharges);
        priceModel.setHourlyFee(hourlyCharges);
    }

    private void setDefaultValue() {
        PriceModel priceModel = AppController.getmCurrentSession().getCurrentPrice();
        priceModel.setAmountForToll(0);
        priceModel.setMilesTraveledCharges(0);
        priceModel.setExtraStops(0);
        priceModel.setExtraHour(0);
        priceModel.setAdditionalBodyguardCharges(0);
        priceModel.setDiscount(0);
        priceModel.setExtraTime(0);
        priceModel.setAdditionalAmount(0);
        POSITION = 0;

    }

    /**
     * Refills the fields from the session price. milesCharges is restored too, so a later miles
     * lookup can subtract it correctly.
     */
    public void setPricesForBackCase() {
        if (AppController.getmCurrentSession().getCurrentPrice() != null) {
            PriceModel priceModel = AppController.getmCurrentSession().getCurrentPrice();
            discountEt.setText(getDoubleToString(priceModel.getAdditionalAmount()));
            this.milesCharges = priceModel.getMilesTraveledCharges();
            tollAmountEt.setText(getDoubleToString(priceModel.getAmountForToll()));
            extraStopEt.setText(getDoubleToString(priceModel.getExtraStops()));
            discountEt.setText(getDoubleToString(priceModel.getDiscount()));
            et_bodyguard_charges.setText(getDoubleToString(priceModel.getAdditionalBodyguardCharges()));
            extraHoursEt.setText(getDoubleToString(priceModel.getExtraHour()));
            extraTimeEt.setText(getDoubleToString(priceModel.getExtraTime()));
            setTotalChargesEt();
        }
    }

    /**
     * Uses Double's own text form, so 12.5 gives "12.5", 0 gives "0.0" and 10,000,000 gives
     * "1.0E7".
     */
    private String getDoubleToString(double value) {
        return value + "";
    }

    public void setTotalChargesEt() {
        // The string resource is a format pattern that takes the total as its only argument.
        String chargesString = String.format(getString(R.string.totaladdionalcharges), totalCharges);
        totalChargesEt.setText(chargesString);
    }

    /**
     * Adds the amount to the total and redraws the label at once.
     */
    public void addValues(double valuetoadd) {
        totalCharges += valuetoadd;
        setTotalChargesEt();
    }

    @Override
    public int getNameID() {
        return R.string.tadditionalcharges;
    }

    /**
     * Lowers the total by the given amount and redraws the label.
     */
    public void subtractDiscount(double value) {
        totalCharges -= value;
        setTotalChargesEt();
    }

    /**
     * Double.parseDouble throws if totalMiles is null or not numeric, so it must hold a number
     * before this is called.
     */
    public void getTotalMilesTravelledCharges() {
        pb_totalMiles.setVisibility(View.VISIBLE);
        // At or under the free limit, for example 40, no request is sent. Any earlier miles charge
        // is simply removed from the total.
        if (Double.parseDouble(totalMiles) <= CHARGE_AFTER) {
            pb_totalMiles.setVisibility(View.GONE);
            totalCharges -= milesCharges;
            milesCharges = 0;
            setTotalChargesEt();
        } else {
            // Sends only the excess distance, so 60.5 miles sends 6.5.
            apiInterface.getTravelledMilesCharges("GetExtraMileTraveledCharges", (bookingId), (Double.parseDouble(totalMiles) - CHARGE_AFTER)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // An error status has no body and is handled as a failure.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    JSONObject jsonObject;
                    try {
                        // The previous miles charge is removed first, so repeated lookups replace
                        // it instead of stacking up, and a failed lookup leaves no charge.
                        totalCharges -= milesCharges;
                        milesCharges = 0;
                        setTotalChargesEt();
                        pb_totalMiles.setVisibility(View.GONE);
                        jsonObject = new JSONObject(response.body().string());
                        // Any status other than Success leaves the miles charge at 0 after the
                        // removal above.
                        if (jsonObject.getString("Status").equals("Success")) {
                            milesCharges = jsonObject.getDouble("TotalExtraMileTraveledCharges");
                            totalCharges += milesCharges;
                            setTotalChargesEt();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure only hides the progress bar, so the previous miles
                    // charge stays in the total.
                    pb_totalMiles.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sends the chosen minutes for the booking. The reply does not change totalCharges here; it
     * only replaces extraTimeEt's text, which setValue later reads as the extra time.
     */
    public void updateExtraHours() {
        UiHelpers.showProgressDialog(getContext(), "", "Updating");
        apiInterface.updateExtraHours("updateExtraHours", bookingId, Double.parseDouble(extraTimeMin)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                UiHelpers.hideProgressDialog();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response.body().string());
                    // This local shadows the field of the same name. If the reply has both
                    // ExtraHours and ExtraMinutesTravelledCharges, the later read wins, so with
                    // 1.0 and 2.5 the field shows "2.5".
                    double extraHours = 0;
                    if (jsonObject.getString("Status").equals("Success")) {
                        if (jsonObject.has("ExtraHours"))
                            extraHours = jsonObject.getDouble("ExtraHours");
                        if (jsonObject.has("ExtraMinutesTravelledCharges"))
                            extraHours = jsonObject.getDouble("ExtraMinutesTravelledCharges");
                        if (jsonObject.has("VechilehourlyFee"))
                            hourlyCharges = jsonObject.getDouble("VechilehourlyFee");
                        // Only a Success reply changes the field. Otherwise it keeps its earlier
                        // text.
                        extraTimeEt.setText(String.valueOf(extraHours));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Error statuses are routed here too, so the dialog is closed and extraTimeEt is
                // left unchanged.
                UiHelpers.hideProgressDialog();
            }
        });
    }

    /**
     * Only the first element of the returned array is used. When it is active, the bodyguard row
     * is shown and its field gets a watcher, and only then are bodyguard edits counted. An empty
     * array changes nothing.
     */
    private void getAdditionalFeatures() {
        apiInterface.getAdditionalFeatures("GetAdditionalFeatures").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONArray responseArray;
                try {
                    responseArray = new JSONArray(response.body().string());
                    if (responseArray.length() > 0) {
                        Gson gson = new Gson();
                        AdditionalFeatureModel additionalFeatures = gson.fromJson(responseArray.getJSONObject(0).toString(), AdditionalFeatureModel.class);
                        if (additionalFeatures != null) {
                            // View changes are skipped once the fragment is detached or not
                            // visible.
                            if (getActivity() != null && isVisible()) {
                                if (additionalFeatures.isActive()) {
                                    divider_bodyguard.setVisibility(View.VISIBLE);
                                    ll_bodyguard.setVisibility(View.VISIBLE);
                                    et_bodyguard_charges.addTextChangedListener(new GenericTextWatcher(AdditionalCharges.this, et_bodyguard_charges));
                                } else {
                                    divider_bodyguard.setVisibility(View.GONE);
                                    ll_bodyguard.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null && isVisible()) {
                        divider_bodyguard.setVisibility(View.GONE);
                        ll_bodyguard.setVisibility(View.GONE);
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (getActivity() != null && isVisible()) {
                    divider_bodyguard.setVisibility(View.GONE);
                    ll_bodyguard.setVisibility(View.GONE);
                }
            }
        });
    }


}
