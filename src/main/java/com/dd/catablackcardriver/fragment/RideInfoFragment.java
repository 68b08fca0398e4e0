/*
 * Shows the details of one booking for the driver and lets the driver move it through its states.
 * The booking id from the arguments drives getBookingDetails, and the parsed BookingModel goes
 * into mCurrentBooking and the session. setBookingData renders it, and the UpdateStateCallHelper
 * built from it prepares every later state update. onClick routes each button or row tap to one of
 * these: a state update, a ride-now cancellation, a map, phone or message action, or a pop of the
 * back stack. After a successful update, parseGeneralResponse advances the local status and either
 * redraws the buttons or opens another fragment. setGpsLocation sets up location permission and
 * the location provider on demand, and both the tracking service start and the ride cancellation
 * rely on it.
 */
package com.dd.catablackcardriver.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.dd.catablackcardriver.BaseClass;
import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.common.SharedPrefManager;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.listener.IGetBookingListener;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.network.ResponseHelper;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.Common.BookingStateType;
import com.dd.catablackcardriver.utility.Common.BookingType;
import com.dd.catablackcardriver.utility.Common.PaymentStatus;
import com.dd.catablackcardriver.utility.GetBookingHelper;
import com.dd.catablackcardriver.utility.GpsServiceHelper;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.LocationProvider;
import com.dd.catablackcardriver.utility.LogHelper;
import com.dd.catablackcardriver.utility.Permissions;
import com.dd.catablackcardriver.utility.PostService;
import com.dd.catablackcardriver.utility.UiHelpers;
import com.dd.catablackcardriver.utility.UpdateStateCallHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class RideInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the booking id and onCreate reads it back.
     */
    private static final String KEY_BOOKING_ID = "keyBooking";

    /**
     * Id of the booking to load; 0 when the arguments lack the key.
     */
    private int mBookingId;
    private TextView tvBookingId, tvPName, tvPNumber, tvPEmail, tvPickUpLocation,
            tvDropOffLcoation, tvDate, tvPickTime, tvNoOfPassenger
            , tvVehicleType, tvAirine, tvFlight, tvComment, tvPickSign, tvCMG, tvCarSeat,
            tvCarSeatType1, tvCarSeatType2, tvAddtionalPhoneNumber, tvAddtionalName, tvAddtionalEmail
            , tvMessenger, tvType, tvBodyguardRate, gateNo, arrival;
    private TextView tvDropOffTitle, tvStop2;
    private Button btnAccept, btnUpdateStatus, btnNext, btnCancel ,btnNoShow;

    private LinearLayout llButtons, llBodyguard, llStops,llGateNo,llArrival;
    private RelativeLayout llPhoneNumber, ll_dropoff,ll_ridearrival;
    private View dividerBodyguard,divNoShow;
    private ProgressBar pbWait;
    private ScrollView svMain;

    private IApiInterface mApiClient;
    private SharedPrefManager sharedPrefManager;
    private CustomToast mCustomToast;
    /**
     * Built from mApiClient and mCurrentBooking once the details have loaded; updateCurrentState
     * asks it for the request to send.
     */
    private UpdateStateCallHelper mStateHelper;
    /**
     * Booking shown on screen; set when the details response is parsed, and its bookingStatusId is
     * advanced in place after each successful update.
     */
    private BookingModel mCurrentBooking;
    /**
     * Stays null until permission is granted and setGpsLocation runs; each later call replaces it
     * with a new provider.
     */
    private LocationProvider gps;
    private AlertDialog mPermissionPromptDialog;
    /**
     * Keeps showPermissionPrompt from opening a second prompt while one is up; the grant result
     * and the close buttons reset it to false.
     */
    private boolean mIsPermissionDialogShowing;

    /**
     * Request code sent with the permission request and checked in onRequestPermissionsResult so
     * that results of other requests are ignored.
     */
    private static final int REQUEST_GPS = 100;

    /**
     * The id goes into the arguments Bundle so that it survives when the system recreates the
     * fragment.
     */
    public static RideInfoFragment newInstance(int bookingId) {
        RideInfoFragment fragment = new RideInfoFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_BOOKING_ID, bookingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate; getArguments() is non-null when the fragment was made
        // through newInstance.
        mBookingId = getArguments().getInt(KEY_BOOKING_ID, 0);
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ride_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view binding and the first network call happen in setView.
        setView(view);
    }

    /**
     * Binds the views, makes this fragment the click listener for the buttons and tappable rows,
     * creates the API client, preferences and toast helpers, and then requests the booking
     * details. The request is made last because its callback writes into these views and uses
     * mApiClient.
     */
    public void setView(View view) {
        tvBookingId = view.findViewById(R.id.bookNo);
        tvPName = view.findViewById(R.id.p_name);
        tvPNumber = view.findViewById(R.id.p_number);
        tvPEmail = view.findViewById(R.id.p_email);
        tvPickUpLocation = view.findViewById(R.id.pickuploc);
        tvDropOffLcoation = view.findViewById(R.id.drop_off_location);
        tvDate = view.findViewById(R.id.date);
        tvPickTime = view.findViewById(R.id.time);
        divNoShow = view.findViewById(R.id.divView);
        btnNoShow = view.findViewById(R.id.btn_no_show);
        tvNoOfPassenger = view.findViewById(R.id.noofpassengers);

        tvVehicleType = view.findViewById(R.id.type_of_vehicle);
        tvAirine = view.findViewById(R.id.airlinename);
        tvFlight = view.findViewById(R.id.flightname);
        tvComment = view.findViewById(R.id.comments);
        tvPickSign = view.findViewById(R.id.pickupsign);
        tvCMG = view.findViewById(R.id.curbside);
        tvBodyguardRate = view.findViewById(R.id.tv_bodyguard_rate);

        tvCarSeat = view.findViewById(R.id.car_seats);
        tvCarSeatType1 = view.findViewById(R.id.seatType1);
        tvCarSeatType2 = view.findViewById(R.id.seat_type2);

        btnAccept = view.findViewById(R.id.acceptBooking);
        btnUpdateStatus = view.findViewById(R.id.btn_update_state);
        btnNext = view.findViewById(R.id.btn_next);
        btnCancel = view.findViewById(R.id.cancel);

        llButtons = view.findViewById(R.id.ll_innerButtons);
        llBodyguard = view.findViewById(R.id.ll_bodyguard);
        dividerBodyguard = view.findViewById(R.id.divider_bodyguard);
        pbWait = view.findViewById(R.id.pb_wait);
        svMain = view.findViewById(R.id.sv_main);

        tvMessenger = view.findViewById(R.id.tv_messenger);
        tvType = view.findViewById(R.id.ride_type);
        tvDropOffTitle = view.findViewById(R.id.drop_off_header);
        llStops = view.findViewById(R.id.ll_stop2);
        ll_ridearrival = view.findViewById(R.id.ll_ridearrival);
        tvStop2 = view.findViewById(R.id.tv_stop2);

        tvAddtionalEmail = view.findViewById(R.id.additional_email);
        tvAddtionalName = view.findViewById(R.id.addtional_name);
        tvAddtionalPhoneNumber = view.findViewById(R.id.addtional_phonenumber);
        btnNoShow = view.findViewById(R.id.btn_no_show);
        gateNo = view.findViewById(R.id.gate_no);
        arrival = view.findViewById(R.id.tv_arrival_departure);
        llGateNo = view.findViewById(R.id.ll_gate_no);
        ll_dropoff = view.findViewById(R.id.ll_dropoff);
        llArrival = view.findViewById(R.id.ll_arrival);
        llPhoneNumber = view.findViewById(R.id.ll_phonenumber);

        // Tapping the phone row dials the passenger; tapping the pickup or drop-off text opens
        // navigation (see onClick).
        llPhoneNumber.setOnClickListener(this);

        tvPickUpLocation.setOnClickListener(this);
        tvDropOffLcoation.setOnClickListener(this);
        // Must exist before getBookingDetails at the end of this method, which uses it.
        mApiClient = ApiClient.getClient().create(IApiInterface.class);
        sharedPrefManager = new SharedPrefManager(getContext());
        mCustomToast = new CustomToast(getContext());

        btnAccept.setOnClickListener(this);
        btnUpdateStatus.setOnClickListener(this);
        tvMessenger.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        ll_dropoff.setOnClickListener(this);
        ll_ridearrival.setOnClickListener(this);
        btnNoShow.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        getBookingDetails(mBookingId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            ((MainActivity) getActivity()).setGpsLocation(true);

        /* Dismiss GPS Alert Dialog if already showing */
        if (gps != null)
            UiHelpers.hideGpsDialog(gps);
    }

    /**
     * Sends the next state change for the current booking and, on success, hands the body to
     * parseGeneralResponse, which advances the local status. It needs mStateHelper, so it can only
     * run after the details have loaded.
     */
    private void updateCurrentState(boolean isNoShow) {
        /* Show progress dialog */
        UiHelpers.showProgressDialog(getContext()
                , "", getString(R.string.message_update_Status));

        // isNoShow is true only from the no-show button. When the helper gives no call, nothing is
        // sent and the dialog is closed again.
        Call<ResponseBody> mCurrentStateCall = mStateHelper.getCallForUpdate(isNoShow);

        if (mCurrentStateCall == null) {
            UiHelpers.hideProgressDialog();
            return;
        }

        mCurrentStateCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    // From onFailure, an HTTP error ends the same way as a network error: the
                    // dialog closes and the no-internet toast is shown.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The dialog is closed before parsing, so it does not stay open when parsing
                // throws.
                UiHelpers.hideProgressDialog();
                try {
                    // Parse errors are only printed, and the status and buttons then stay as they
                    // were.
                    parseGeneralResponse(response.body().string());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                UiHelpers.hideProgressDialog();
                mCustomToast.showToast(R.string.message_no_internet);
            }
        });
    }

    /**
     * Fetches the booking by id. Only a body without a "Status" key is taken as booking data and
     * given to GetBookingHelper, which hands the parsed model to the listener. A body that has a
     * "Status" key is dropped without a message.
     */
    private void getBookingDetails(int bookingId) {
        mApiClient.getBookingDetails("GetBookingDetails", bookingId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // An error status has no body and is handled as a failure.
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.has("Status")) {
                                GetBookingHelper mGetBookingHelper =
                                        new GetBookingHelper(jsonObject, new IGetBookingListener() {
                                            @Override
                                            public void afterGetBoooking(BookingModel mBookingModel) {
                                                // Stored before rendering, because setBookingData
                                                // reads gateNo and isArrival from mCurrentBooking
                                                // rather than from its argument, and
                                                // setButtonOnBookingState reads only this field.
                                                mCurrentBooking = mBookingModel;
                                                // The session copy is the one that
                                                // parseGeneralResponse and the cancel path update
                                                // later.
                                                AppController.getmCurrentSession().setCurrentBooking(mBookingModel);
                                                setBookingData(mBookingModel);
                                                setButtonOnBookingState();

                                                // Created only now because it needs the loaded
                                                // booking; before this point updateCurrentState
                                                // cannot run.
                                                mStateHelper =
                                                        new UpdateStateCallHelper(mApiClient, mCurrentBooking);

                                                // The text views were already filled above; this
                                                // check only guards the switch from the progress bar
                                                // to the content and the bodyguard section.
                                                if (getActivity() == null || !isVisible())
                                                    return;

                                                pbWait.setVisibility(View.GONE);
                                                svMain.setVisibility(View.VISIBLE);

                                                // Shown only when the feature is enabled and the
                                                // booking needs a bodyguard; with English locale and
                                                // two decimals, a charge of 45.5 shows as "$ 45.50".
                                                if (Common.isToShowBodyguard() && mCurrentBooking.isBodyGuardRequired()) {
                                                    llBodyguard.setVisibility(View.VISIBLE);
                                                    dividerBodyguard.setVisibility(View.VISIBLE);
                                                    tvBodyguardRate.setText(String.format(Locale.ENGLISH, "$ %.2f", mCurrentBooking.getBodyGuardCharges()));
                                                }
                                            }
                                        });

                                // Starts parsing the JSON; the listener above receives the
                                // resulting model.
                                mGetBookingHelper.setBookingDateFromJson();
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Every failure, including HTTP errors passed here, ends with the
                        // no-internet toast only.
                        mCustomToast.showToast(R.string.message_no_internet);
                    }
                });
    }

    /**
     * On a "Success" status (any letter case), sets bookingStatusId to the value
     * Common.getNextBookingStatus gives and then chooses what follows: start tracking on
     * DriverIsOnTheWay or Accepted, open MyRidesFragment on Accepted, open AdditionalCharges when
     * the next status is 0, otherwise redraw the buttons. Returns "" after a success, and null
     * when Status is absent or not a success; in the second case it also toasts ErrorMessage.
     */
    private String parseGeneralResponse(String resp) throws JSONException, IOException {
        LogHelper.errorLog(resp);
        JSONObject js = new JSONObject(resp);
        if (js.has("Status")) {
            if (js.getString("Status").equalsIgnoreCase("Success")) {
                // The new status is worked out locally from the old one; the response only
                // confirms success.
                mCurrentBooking.bookingStatusId = Common.getNextBookingStatus(mCurrentBooking.bookingStatusId);

                // Reaching DriverIsOnTheWay starts the location tracking service; this status also
                // falls through to the button redraw below.
                if (mCurrentBooking.bookingStatusId == BookingStateType.DriverIsOnTheWay.getValue()) {
                    startService();
                }

                if (mCurrentBooking.bookingStatusId == BookingStateType.Accepted.getValue()) {
                    startService();
                    // The session copy gets the new status as well before the screen is replaced.
                    AppController.getmCurrentSession().getCurrentBooking()
                            .bookingStatusId = mCurrentBooking.bookingStatusId;
                    ((BaseClass) getActivity())
                            .replaceFragment(new MyRidesFragment(), false);
                } else if (mCurrentBooking.bookingStatusId == 0) {
                    // A next status of 0 ends the ride here: the session copy is set to Completed,
                    // mCurrentBooking keeps 0, and AdditionalCharges opens.
                    AppController.getmCurrentSession().getCurrentBooking()
                            .bookingStatusId = BookingStateType.Completed.getValue();
                    ((BaseClass) getActivity())
                            .replaceFragment(new AdditionalCharges(), true);
                } else {
                    // Every other status stays on this screen, and the buttons are redrawn for it.
                    setButtonOnBookingState();
                }

            } else {
                // getString throws JSONException when ErrorMessage is absent; the caller catches
                // it.
                mCustomToast.showToast(js.getString("ErrorMessage"));
                return null;
            }
        } else return null;

        return "";
    }

    /**
     * Fills the screen from the model. Optional fields pass through setEmptyData so that missing
     * values read "-", and hideViewAndParrent then hides rows whose text is "" or "-". For hourly
     * bookings, setHourlyData runs last and overwrites the type and drop-off text.
     */
    private void setBookingData(BookingModel pBookingModel) {

        // The int is joined to "" to make it text; setText with a bare int would treat it as a
        // string resource id.
        tvBookingId.setText("" + pBookingModel.bookingId);
        tvPName.setText(pBookingModel.passengerName);
        tvPNumber.setText(pBookingModel.getPasengerPhone());
        // The email row shows a fixed string resource rather than a value from the booking.
        tvPEmail.setText(getContext().getResources().getString(R.string.passenger_email_address));
        tvPickUpLocation.setText(pBookingModel.getCompleteAddressFrom());
        tvDropOffLcoation.setText(pBookingModel.getCompleteAddressTo());
        tvPickTime.setText(Helpers.convertTo24(Common.getTimeForDisplay(pBookingModel.pickupDateTimeString)));
        tvDate.setText(Common.getDateForDisplay(pBookingModel.pickupDateTimeString));
        tvNoOfPassenger.setText("" + pBookingModel.numberOfPassenger);
        tvVehicleType.setText(pBookingModel.vehicleType);
        // TYPE is indexed by bookingTypeId - 1, so type ids start at 1: id 1 reads TYPE[0].
        tvType.setText(Common.TYPE[pBookingModel.bookingTypeId - 1]);
        tvAirine.setText(setEmptyData(pBookingModel.airlineName));
        tvFlight.setText(setEmptyData(pBookingModel.flightName));
        tvComment.setText(setEmptyData(pBookingModel.comments));
        tvPickSign.setText(setEmptyData(pBookingModel.pickupSign));

        tvAddtionalPhoneNumber.setText(setEmptyData(pBookingModel.contactPasengerPhone));
        // Only the first name passes through setEmptyData; with no first name and last name "Lee",
        // the row reads "- Lee".
        tvAddtionalName.setText(setEmptyData(pBookingModel.contactPassengerFirstName)
                + " " + pBookingModel.contactPassengerLastName);
        tvAddtionalEmail.setText(setEmptyData(pBookingModel.contactPasengerEmail));

        tvCarSeat.setText("" + pBookingModel.carSeats);

        // Seat types are shown only up to the seat count: with carSeats 1, type 1 shows and type 2
        // becomes "-", which hideViewAndParrent then hides.
        tvCarSeatType1.setText(setEmptyData(pBookingModel.carSeats > 0 ? pBookingModel.carSeatType1 : ""));
        tvCarSeatType2.setText(setEmptyData(pBookingModel.carSeats > 1 ? pBookingModel.carSeatType2 : ""));

        // Must come after the setText calls, because the check reads the current text.
        hideViewAndParrent(tvCarSeatType1);
        hideViewAndParrent(tvCarSeatType2);

        // Rows for airline, flight and curbside or meet-and-greet are hidden for bookings whose
        // location is not an airport.
        if (!pBookingModel.isAirportSelectedLocation) {
            hideViewAndParrent(tvAirine);
            hideViewAndParrent(tvFlight);
            hideViewAndParrent(tvCMG);
        } else {
            tvAirine.setText(setEmptyData(pBookingModel.airlineName));
            tvFlight.setText(setEmptyData(pBookingModel.flightName));
            // isMeetInGreet true shows "Meet And Greet"; false shows "Curbside".
            tvCMG.setText(pBookingModel.isMeetInGreet ? "Meet And Greet" : "Curbside");
        }

        // The gate row appears only when the gate number is non-empty.
        if (!TextUtils.isEmpty(mCurrentBooking.gateNo) && mCurrentBooking.gateNo != null) {
            llGateNo.setVisibility(View.VISIBLE);
            gateNo.setText(mCurrentBooking.gateNo);

        } else
            llGateNo.setVisibility(View.GONE);

        // isArrival is a Boolean object: null hides the row, true shows "Arrival" and false shows
        // "Departure".
        if (mCurrentBooking.isArrival != null) {
            llArrival.setVisibility(View.VISIBLE);
            arrival.setText(mCurrentBooking.isArrival ? "Arrival" : "Departure");

        } else
            llArrival.setVisibility(View.GONE);

        setHourlyData(pBookingModel);
    }


    /**
     * Hides the view and its direct parent when the text is "" or "-", the placeholder
     * setEmptyData gives for missing data; the parent is assumed to be a View.
     */
    private void hideViewAndParrent(TextView textView) {
        if (textView.getText().equals("") || textView.getText().equals("-")) {
            textView.setVisibility(View.GONE);
            ((View) textView.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Turns null, empty and the literal text "null" into "-"; any other value is returned
     * unchanged.
     */
    private String setEmptyData(String data) {
        if (data == null || data.isEmpty() || data.equals("null"))
            return "-";
        else return data;
    }

    /**
     * Acts only on hourly bookings. It puts the hour count into the type label and sets the
     * drop-off title and text to the no-stops resources, then replaces them with the first stop's
     * name and address when there is a stop. A second stop row appears only when there are exactly
     * two stops and the second has a non-empty name.
     */
    public void setHourlyData(BookingModel pBookingModel) {
        if (pBookingModel.bookingTypeId == BookingType.Hourly_Type.getValue()) {
            tvType.setText(setHourlyText(pBookingModel.noOfHours));
            tvDropOffTitle.setText(R.string.no_stops_header);
            tvDropOffLcoation.setText(R.string.no_stops_text);
            if (pBookingModel.stops != null && pBookingModel.stops.size() > 0) {
                if (pBookingModel.stops.size() >= 1) {
                    tvDropOffLcoation.setText(setEmptyData(pBookingModel.stops.get(0).locationName + "\n"
                            + pBookingModel.stops.get(0).locationAddress));
                    tvDropOffTitle.setText(R.string.first_stop_title);
                }
                if (pBookingModel.stops.size() == 2
                        && pBookingModel.stops.get(1).locationName != null
                        && !pBookingModel.stops.get(1).locationName.isEmpty()) {
                    llStops.setVisibility(View.VISIBLE);
                    // The second stop row shows only its address, while the first stop shows name
                    // and address.
                    tvStop2.setText(pBookingModel.stops.get(1).locationAddress);
                }
            }
        }
    }

    /**
     * Builds the label from TYPE[1]: 3 hours gives TYPE[1] + " ( 3 " + the hours string + " )".
     */
    private String setHourlyText(int hours) {
        return Common.TYPE[1] + " ( " + hours + " " + getString(R.string.hours) + " )";
    }

    /**
     * Redraws the action buttons from the booking's status and payment status. onClick compares
     * the labels of btnAccept, btnNext and btnCancel with string resources to choose an action, so
     * the labels set here decide what each tap does.
     */
    private void setButtonOnBookingState() {

        // No-show starts hidden on every redraw, and only the DriverOnLocation branch shows it
        // again.
        if (btnNoShow.getVisibility() == View.VISIBLE) {
            btnNoShow.setVisibility(View.GONE);
            divNoShow.setVisibility(View.GONE);
        }

        // Per-status buttons apply only to unpaid bookings; a paid booking or a null booking goes
        // to the else branch at the end.
        if (mCurrentBooking != null && mCurrentBooking.paymentStatusId == PaymentStatus.Un_Paid.getValue()) {
            // Pending uses the inner button row for accept and cancel. Every other status uses the
            // single update button, with messenger and next hidden until a branch below shows them
            // again.
            if (mCurrentBooking.bookingStatusId == BookingStateType.Pending.getValue()) {
                llButtons.setVisibility(View.VISIBLE);
            } else {
                llButtons.setVisibility(View.GONE);
                btnUpdateStatus.setVisibility(View.VISIBLE);
                tvMessenger.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
            }

            if (mCurrentBooking.bookingStatusId == BookingStateType.Pending.getValue()) {
                btnAccept.setText(R.string.ph_accept);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(R.string.ph_viewmap);
            } else if (mCurrentBooking.bookingStatusId == BookingStateType.Accepted.getValue()) {
                // Ride-now bookings that are accepted reuse the inner row: accept becomes "on the
                // way" and cancel becomes "refuse ride", and onClick reads these labels to send
                // the next state or to cancel through cancelRideNowBookingByDriver.
                if (mCurrentBooking.isRideNow) {
                    btnUpdateStatus.setVisibility(View.GONE);
                    btnUpdateStatus.setText(R.string.onTheWat);
                    btnCancel.setText(R.string.refuseRide);
                    llButtons.setVisibility(View.VISIBLE);
                    btnAccept.setText(R.string.onTheWat);
                    btnNext.setVisibility(View.VISIBLE);
                    btnNext.setText(R.string.ph_viewmap);
                } else {
                    // Scheduled bookings that are accepted advance through the update button
                    // instead.
                    btnUpdateStatus.setText(R.string.onTheWat);
                    btnNext.setVisibility(View.VISIBLE);
                    btnNext.setText(R.string.ph_viewmap);
                }

            } else if (mCurrentBooking.bookingStatusId == BookingStateType.CancelledByPassenger.getValue()) {
                // For a booking cancelled by the passenger, next reads done and pops the back
                // stack, and there is no update button.
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(R.string.done);
                btnUpdateStatus.setVisibility(View.GONE);
            } else if (mCurrentBooking.bookingStatusId == BookingStateType.Rejected.getValue()) {
                // Rejected bookings get the same done-only layout.
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(R.string.done);
                btnUpdateStatus.setVisibility(View.GONE);
            } else if (mCurrentBooking.bookingStatusId == BookingStateType.DriverIsOnTheWay.getValue()) {
                btnUpdateStatus.setText(R.string.driverOnLoc);
                // Messaging the passenger is offered only while the driver is on the way.
                tvMessenger.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(R.string.ph_viewmap);
            } else if (mCurrentBooking.bookingStatusId == BookingStateType.DriverOnLocation.getValue()) {
                btnUpdateStatus.setText(R.string.passOnBoard);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(R.string.ph_viewmap);
                // No-show is offered only while the driver is at the pickup; tapping it calls
                // updateCurrentState(true).
                btnNoShow.setVisibility(View.VISIBLE);
                divNoShow.setVisibility(View.VISIBLE);
            } else if (mCurrentBooking.bookingStatusId == BookingStateType.PassengerOnBoard.getValue()) {
                // Location tracking stops once the passenger is on board.
                stopService();
                btnUpdateStatus.setText(R.string.done);
            } else if (mCurrentBooking.bookingStatusId == BookingStateType.Completed.getValue()) {
                // Completed bookings get a dimmed, disabled update button; next reads next, and
                // onClick's default branch then sends another state update.
                btnUpdateStatus.setAlpha(0.5f);
                btnUpdateStatus.setEnabled(false);
                btnUpdateStatus.setText(R.string.done);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(R.string.next);
            }
        } else {
            // With no unpaid booking, only the update button shows, labelled done; onClick pops
            // the back stack for it.
            llButtons.setVisibility(View.GONE);
            btnUpdateStatus.setText(R.string.done);
            btnUpdateStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends each tap to its action by view id; several branches read mCurrentBooking, which is set
     * once the details load.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.acceptBooking:
                // The accept button reads "on the way" only for an accepted ride-now booking: if
                // unpaid, the next state is sent; otherwise the screen pops.
                if (btnAccept.getText().toString().equals(getString(R.string.onTheWat))) {
                    if (mCurrentBooking != null && mCurrentBooking.paymentStatusId == PaymentStatus.Un_Paid.getValue())
                        updateCurrentState(false);
                    else
                        getFragmentManager().popBackStack();
                } else {
                    // Location is set up first only when the booking is already Accepted; the
                    // update is sent in both cases.
                    if (mCurrentBooking.bookingStatusId == BookingStateType.Accepted.getValue())
                        setGpsLocation(true);

                    updateCurrentState(false);
                }
                break;

            case R.id.btn_update_state:
                // An unpaid booking advances; otherwise the button reads done and the screen pops.
                if (mCurrentBooking != null && mCurrentBooking.paymentStatusId == PaymentStatus.Un_Paid.getValue())
                    updateCurrentState(false);
                else
                    getFragmentManager().popBackStack();
                break;
            case R.id.btn_next:
                // A booking cancelled by the passenger or rejected leaves the screen. Otherwise
                // the view-map label opens navigation, and any other label (next, for Completed)
                // sends a state update.
                if (mCurrentBooking.bookingStatusId == BookingStateType.CancelledByPassenger.getValue()
                        || mCurrentBooking.bookingStatusId == BookingStateType.Rejected.getValue()) {
                    getFragmentManager().popBackStack();
                } else if (btnNext.getText().toString().equals(getString(R.string.ph_viewmap))) {
                    showOnMap();
                } else {
                    updateCurrentState(false);
                }
                break;
            case R.id.btn_no_show:
                // true marks the update as a no-show for UpdateStateCallHelper.
                updateCurrentState(true);
                break;
            case R.id.cancel:
                // The label is refuse ride only for an accepted ride-now booking; with any other
                // label, cancel just pops the back stack.
                if (btnCancel.getText().toString().equals(getString(R.string.refuseRide))) {
                    setGpsLocation(true);
                    /* Call cancel API when on the way button is showing */
                    cancelRideNowBookingByDriver();
                } else
                    getFragmentManager().popBackStack();
                break;
            case R.id.tv_messenger:
                showSendMessageDialog();
                break;
            case R.id.ll_dropoff:
            case R.id.drop_off_location:
                // When stops exist (hourly bookings), navigation goes to the first stop; otherwise
                // it goes to the booking's destination.
                if (mCurrentBooking.stops != null && mCurrentBooking.stops.size() > 0)
                    Helpers.googleIntent(mCurrentBooking.stops.get(0).latitude,
                            mCurrentBooking.stops.get(0).longitude, getContext(),
                            mCurrentBooking.stops.get(0).locationAddress);
                else
                    Helpers.googleIntent(mCurrentBooking.toLatitude, mCurrentBooking.toLongitude,
                            getContext(), mCurrentBooking.toLocationName);
                break;
            case R.id.ll_phonenumber:
                // Passes the passenger's phone number to the dial helper.
                Helpers.phoneIntent(getContext(), mCurrentBooking.pasengerPhone);
                break;
            case R.id.ll_ridearrival:
            case R.id.pickuploc:
                // The pickup row and text navigate to the pickup coordinates.
                Helpers.googleIntent(mCurrentBooking.fromLatitude, mCurrentBooking.fromLongitude
                        , getContext(), mCurrentBooking.fromLocationName);
                break;
        }
    }

    /**
     * Sends the cancellation with the booking id, driver id and driver position. When Status is
     * exactly "True", it shows the server message, sets the local and session booking back to
     * Pending and pops the back stack. Any other status only closes the dialog.
     */
    private void cancelRideNowBookingByDriver() {
        UiHelpers.showProgressDialog(getContext()
                , "", getString(R.string.accepted_ride_cancell));
        // The driver position is read from the provider that setGpsLocation sets up just before
        // this call. Without location permission there is no provider, and 0 is sent.
        mApiClient.cancelRideNowBookingByDriver("CancelRideNowBookingByDriver"
                , mCurrentBooking.bookingId, AppController.getmLoginDriver()
                        .getDriverId(), gps == null ? 0 : gps.getLatitude(), gps == null ? 0 : gps.getLongitude())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // An error status has no body and is handled as a failure.
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        UiHelpers.hideProgressDialog();
                        try {
                            JSONObject mRespJSON = new JSONObject(response.body().string());
                            // This endpoint reports success as "True", unlike the "Success" that
                            // parseGeneralResponse checks for.
                            if (mRespJSON.getString("Status").equals("True")) {
                                mCustomToast.showToast(mRespJSON.getString("Message"));
                                mCurrentBooking.bookingStatusId = Common.BookingStateType.Pending.getValue();
                                AppController.getmCurrentSession().setCurrentBooking(mCurrentBooking);
                                getFragmentManager().popBackStack();
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Failures close the dialog and show no message.
                        UiHelpers.hideProgressDialog();
                    }
                });
    }

    /**
     * Starts Google Maps navigation to the session ride's pickup, not mCurrentBooking's;
     * coordinates 40.1 and -74.2 give "google.navigation:q=40.1,-74.2".
     */
    private void showOnMap() {
        LatLng strtLatLng = AppController.getmCurrentSession().getCurrentRide().getFromlocaLatLng();
        Uri gmmIntentUri = Uri.parse("google.navigation:q="
                + strtLatLng.latitude + ","
                + strtLatLng.longitude
        );
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * Saves the booking id, makes sure a location provider exists, and starts the tracking service
     * with it. When GpsServiceHelper.startService returns false, setGpsLocation runs again to
     * prompt the driver.
     */
    public void startService() {
        SharedPrefManager sharedPrefManager = new SharedPrefManager(getContext());
        // The booking id is passed to SharedPrefManager with the name "getBookingId".
        sharedPrefManager.setVal(mCurrentBooking.bookingId, "getBookingId");

        // The provider is built or retried before the service start, because the service is handed
        // gps.
        if (gps == null || !gps.canGetLocation()) {
            setGpsLocation(true);
        }

        if (!GpsServiceHelper.startService(getContext(), gps, false)) {
            setGpsLocation(true);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only REQUEST_GPS. When the first permission, fine location, is granted, the
        // prompt closes, the flag resets and setGpsLocation runs again, this time building the
        // provider. Any denial shows the deny prompt, whether or not a rationale applies.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_GPS)
            return;

        // grantResults[0] matches ACCESS_FINE_LOCATION, the first entry of the requested array.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mPermissionPromptDialog.dismiss();
            mIsPermissionDialogShowing = false;
            setGpsLocation(true);
        } else {
            if (getActivity() == null)
                return;

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showDenyPrompt();
            } else {
                showDenyPrompt();
            }
        }
    }

    /* Show permission denied dialog */
    private void showDenyPrompt() {
        // Settings opens this app's details page in system settings, where the permission can be
        // granted; Close dismisses both this prompt and the permission prompt and resets the flag.
        String message = getString(R.string.permission_dialog_desc);

        UiHelpers.showGenricDialog(getContext(), "", message, false,
                "Settings", "Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:com.dd.catablackcardriver"));
                        startActivity(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mPermissionPromptDialog.dismiss();
                        mIsPermissionDialogShowing = false;
                    }
                });
    }

    /**
     * Without permission, shows the prompt. With permission, builds a new LocationProvider into
     * gps: if location is unavailable and show is true, the settings alert opens; if location is
     * available, stopUsingGPS is called at once and the provider stays in gps for later reads.
     */
    public void setGpsLocation(boolean show) {
        if (!Permissions.isLocationPermissionAllowed(getContext())) {
            showPermissionPrompt();
        } else {
            gps = new LocationProvider(getContext());
            if (!gps.canGetLocation()) {
                if (show)
                    gps.showSettingsAlert();
            } else {
                gps.stopUsingGPS();
            }
        }
    }

    /**
     * Returns early while a prompt is already open. OK asks for fine location through the
     * Permissions helper with REQUEST_GPS, so the answer reaches onRequestPermissionsResult.
     */
    private void showPermissionPrompt() {
        if (mPermissionPromptDialog != null && mIsPermissionDialogShowing)
            return;

        mIsPermissionDialogShowing = true;

        String title = getString(R.string.location_permission_title);
        String message = getString(R.string.location_permission_msg);

        mPermissionPromptDialog = UiHelpers.showGenricDialog(getContext(), title, message, false, getString(R.string.ok),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        // From Android 10 (Q), background location is a separate permission and is
                        // requested alongside fine location.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                        }
                        Permissions.showPermissionsDialogForFragment(RideInfoFragment.this,
                                permissions, REQUEST_GPS);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mPermissionPromptDialog.dismiss();
                        mIsPermissionDialogShowing = false;
                    }
                });
    }

    /**
     * Stops PostService through the host activity, which must be attached.
     */
    public void stopService() {
        Intent serviceIntent = new Intent(getContext(), PostService.class);
        getActivity().stopService(serviceIntent);
    }

    /**
     * Opens an untitled dialog prefilled with the driver_messsage template and the driver's phone
     * number formatted for the US. Save sends the text through sendMessage when it is non-empty,
     * and otherwise toasts and shakes the field; cancel only dismisses.
     */
    public void showSendMessageDialog() {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_send_message);
        final EditText etMessage = dialog.findViewById(R.id.et_message);
        final TextView saveView = dialog.findViewById(R.id.save);
        final TextView cancelView = dialog.findViewById(R.id.cancel);
        etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Keeps the soft keyboard visible while the message field has focus.
                if (b)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        final ProgressBar pbDialog = dialog.findViewById(R.id.pb_wait_dialog);
        etMessage.setText(String.format(Locale.US, getString(R.string.driver_messsage)
                , Helpers.getFormatedNumber("US", AppController.getmLoginDriver().getDriverPhone())));
        etMessage.requestFocus();
        // Puts the cursor at the start of the prefilled text.
        etMessage.setSelection(0);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(etMessage.getText().toString())) {
                    sendMessage(etMessage, dialog, pbDialog);
                } else {
                    mCustomToast.showToast("Enter Message");
                    shakeView(etMessage);
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void shakeView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim));
    }

    /**
     * Sends the text to the passenger id of the session's current ride. On success, the dialog
     * closes and the server message is toasted. On a server-side refusal, the dialog stays open,
     * the field shakes and the toast shows the message, or error_passengernumber when the message
     * is "null".
     */
    private void sendMessage(EditText etMessage, Dialog dialog, ProgressBar pbWait) {

        pbWait.setVisibility(View.VISIBLE);
        int passengerId = AppController.getmCurrentSession().getCurrentRide().getPassengerId();

        mApiClient.sendSmsToPassenger("SendSMStoPassenger", passengerId
                , etMessage.getText().toString()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // pbWait here is the dialog's spinner passed in, which hides the fragment's field
                // of the same name.
                pbWait.setVisibility(View.GONE);
                try {
                    ResponseHelper.ResponceBody mRespBody = new ResponseHelper(response
                            .body().string()).getResponseObject();
                    if (mRespBody.isSuccess) {
                        dialog.dismiss();
                        mCustomToast.showToast(mRespBody.message);
                    } else {
                        shakeView(etMessage);
                        mCustomToast.showToast(mRespBody.message.equalsIgnoreCase("null"
                        ) ? getString(R.string.error_passengernumber) : mRespBody.message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pbWait.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns the string resource that names this screen.
     */
    @Override
    public int getNameID() {
        return R.string.name_fragment_rideInfo;
    }
}
