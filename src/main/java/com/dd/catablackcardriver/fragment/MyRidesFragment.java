/*
 * Shows the driver's rides in one list that switches between pending bookings and accepted
 * bookings, both fetched from the backend through the Retrofit interface. The two buttons and
 * swipe-to-refresh pick the active tab in mDataState and start one of two fetches. Each response
 * is parsed by afterGetRides into RideModel objects in mAcceptedRides or mBookingRides, and
 * setData then chooses which list the adapter shows and hides the progress bar. While the
 * session's current booking is in the Accepted state, the pending tab is refused and onResume
 * forces the accepted tab. setViews runs from onViewCreated, before onResume, which relies on the
 * buttons, adapter and API interface it sets up.
 */
package com.dd.catablackcardriver.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dd.catablackcardriver.MainActivity;
import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.adapter.MyRidesAdapter;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.model.LocationModel;
import com.dd.catablackcardriver.model.RideModel;
import com.dd.catablackcardriver.network.ApiClient;
import com.dd.catablackcardriver.network.IApiInterface;
import com.dd.catablackcardriver.utility.Common;
import com.dd.catablackcardriver.utility.Helpers;
import com.dd.catablackcardriver.utility.UiHelpers;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Shows all the rides
 */

public class MyRidesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The two buttons act as tabs, and their view ids double as the tab values kept in mDataState
     * and passed around as dataState.
     */
    private Button btnAccepted, btnPending;
    private RecyclerView mRvRides;
    private IApiInterface mApiInterface;
    private CustomToast mCustomToast;
    private MyRidesAdapter mRidesAdpter;
    private ArrayList<RideModel> mAcceptedRides;
    private ArrayList<RideModel> mBookingRides;
    /**
     * mDataState holds R.id.btn_accepted or R.id.btn_pending; acceptedRidePosition is the index,
     * in the last accepted response, of a row whose status is Accepted and is used only for
     * scrolling.
     */
    private int acceptedRidePosition, mDataState;
    /**
     * Both customToast and mCustomToast are built in setViews from the same context; the two
     * fetches use mCustomToast for network failures, and the other paths use customToast.
     */
    private CustomToast customToast;
    private SwipeRefreshLayout mRefreshRides;
    /**
     * Set in onAttach and used as the context for text colors in setButtonState.
     */
    private Activity mActivity;
    private TextView tvNoRidesMesage;
    /**
     * Set to true only when the pending tab is chosen; while it is true, setData shows
     * mBookingRides even when the accepted fetch finishes.
     */
    private boolean isPending = false;
    private ProgressBar pbWait;

    /**
     * {@inheritDoc}
     *
     * @param inflater           {@inheritDoc}
     * @param container          {@inheritDoc}
     * @param savedInstanceState {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_rides, container, false);
    }

    /**
     * {@inheritDoc}
     *
     * @param view               {@inheritDoc}
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews(view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the first activity is kept; a later attach does not replace a non-null value.
        if (mActivity == null) {
            mActivity = activity;
        }
    }

    /**
     * Initialise all the views of the fragment
     *
     * @param view Base view of the fragment.
     */
    private void setViews(View view) {
        btnAccepted = view.findViewById(R.id.btn_accepted);
        btnPending = view.findViewById(R.id.btn_pending);
        mRefreshRides = view.findViewById(R.id.srl_rides);
        mRvRides = view.findViewById(R.id.rv_myrides);
        pbWait = view.findViewById(R.id.pb_wait);
        tvNoRidesMesage = view.findViewById(R.id.tv_no_rides);
        btnAccepted.setOnClickListener(this);
        btnPending.setOnClickListener(this);
        // The pending tab is the default before any fetch, so the first onResume loads pending
        // bookings unless a ride is already accepted.
        mDataState = R.id.btn_pending;
        customToast = new CustomToast(getContext());
        mApiInterface = ApiClient.getClient().create(IApiInterface.class);
        mCustomToast = new CustomToast(getContext());
        // The adapter must exist before any fetch, because setData and the delete flow call into
        // mRidesAdpter.
        setAdapter();
        mRefreshRides.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshRides.setRefreshing(true);

                // A refresh reloads whichever tab is active, using the tab value last stored by
                // setAdapterData.
                if (mDataState == R.id.btn_accepted) {
                    getAcceptedRides();
                } else {
                    getPendingBooking();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to MainActivity, so this fragment expects to live in that activity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setGpsLocation(true);
        }

        // With an accepted ride in the session, the accepted list is cleared and a tap is
        // simulated, which goes through onClick and setAdapterData to getAcceptedRides and makes
        // the accepted tab current.
        if (checkAcceptedRides()) {
            mAcceptedRides = null;
            btnAccepted.performClick();
        } else if (mDataState == R.id.btn_pending) {
            getPendingBooking();
        } else {
            getAcceptedRides();
        }
    }

    /**
     * @param view On Click listener of all the Buttons in MyRidesFragment
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_accepted:
                // Clearing isPending makes setData show mAcceptedRides when the accepted fetch
                // returns.
                isPending = false;
                setButtonState(btnAccepted, btnPending, false);
                setAdapterData(R.id.btn_accepted);
                break;

            case R.id.btn_pending:

                // The pending tab cannot be chosen while a ride is accepted; the tab, button
                // styles and list stay unchanged and only a message is shown.
                if (!checkAcceptedRides()) {
                    isPending = true;
                    setButtonState(btnPending, btnAccepted, true);
                    setAdapterData(R.id.btn_pending);
                } else
                    customToast.showToast(getString(R.string.message_accepted_ride));
                break;

            default:
                break;
        }

    }

    /**
     * checking if a ride is already accepted
     * @return accepted state
     */
    private boolean checkAcceptedRides() {
        // True only when there is a current booking and its status id equals the Accepted value; a
        // null booking gives false.
        if (AppController.getmCurrentSession().getCurrentBooking() != null &&
                AppController.getmCurrentSession().getCurrentBooking().bookingStatusId ==
                        Common.BookingStateType.Accepted.getValue())
            return true;
        else
            return false;

    }

    /**
     * API call to get pending rides
     */
    private void getPendingBooking() {
        // Hides the list and shows the spinner; only setData makes the list visible again.
        setRefreshing();
        Call<ResponseBody> call = mApiInterface.getPendingBooking("GetRideNowPendingBookings",
                AppController.getmLoginDriver().getDriverId(), "");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Only a 200 response is parsed; any other code leaves the view as it is.
                    if (response.code() == 200) {
                        JSONObject resultObj = new JSONObject(response.body().string());

                        if (resultObj.has("Status")) {
                            String status = resultObj.getString("Status");
                            // A new list is built for each response, so results replace earlier
                            // ones; it is created before the status check, so a non-Success status
                            // still gives an empty list.
                            mBookingRides = new ArrayList<>();

                            if (status.equals("Success")) {
                                JSONArray resultArray = resultObj.getJSONArray("Response");

                                // An empty pending result falls through to the accepted fetch
                                // without changing mDataState. For example, on a first resume with
                                // isPending false and no pending rows, setData gets btn_accepted
                                // and shows the accepted rides, while the empty-list text still
                                // follows mDataState, which is pending.
                                if (resultArray.length() != 0) {
                                    afterGetRides(resultArray, R.id.btn_pending);
                                } else {
                                    getAcceptedRides();
                                }
                            } else {
                                // A status other than Success is shown as an empty pending list.
                                afterGetRides(new JSONArray(), R.id.btn_pending);
                            }
                        }

                    }
                } catch (JSONException | IOException e) {
                    // A parse or read error is only printed, and the view keeps its last state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mCustomToast.showToast(R.string.message_no_internet);
            }
        });

    }

    /**
     * API call to get accepted rides
     */
    private void getAcceptedRides() {
        setRefreshing();
        Call<ResponseBody> call = mApiInterface.getAccepetedRides("GetAcceptedBookings",
                AppController.getmLoginDriver().getDriverId());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.code() == 200) {
                        // Unlike the pending endpoint, the body here is a bare JSON array with no
                        // Status wrapper.
                        JSONArray resultArray = new JSONArray(response.body().string());
                        // A fresh list per response, so the rows replace the earlier ones instead
                        // of being appended.
                        mAcceptedRides = new ArrayList<>();
                        afterGetRides(resultArray, R.id.btn_accepted);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mCustomToast.showToast(R.string.message_no_internet);
            }
        });
    }

    /**
     * Shows a dialog to ensure deletion of ride.
     *
     * @param bookingId JobId of the Ride to be deleted
     */
    public void showDeleteRideDialog(final int bookingId) {
        // "Yes" starts the delete request for this id; "No" only dismisses the dialog.
        UiHelpers.showGenricDialog(getContext(), "Delete Ride", getString(R.string.meesage_delete_ride),
                true, "Yes", "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCompletedRides(bookingId);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * API call to delete the selected ride
     *
     * @param bookingID JobId of the ride to be deleted
     */
    private void deleteCompletedRides(final int bookingID) {
        // The progress dialog opened here is hidden by both the success path and onFailure.
        UiHelpers.showProgressDialog(getContext(), "", getString(R.string.message_delete_ride));
        Call<ResponseBody> call = mApiInterface.deleteCompletedBookingByDriver("DeleteCompeletedBookingByDriver", bookingID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An error status has no body and is handled as a failure.
                if (!response.isSuccessful()) {
                    // Routing through onFailure hides the progress dialog and shows the
                    // no-internet message.
                    onFailure(call, new HttpException(response));
                    return;
                }
                UiHelpers.hideProgressDialog();
                try {
                    JSONObject resultOBJ = new JSONObject(response.body().string());

                    if (resultOBJ.getString("Status").equals("Success")) {
                        // The loop runs over the copy temp while removing from mAcceptedRides; it
                        // stops at the first ride with a matching id, so at most one row is
                        // removed.
                        ArrayList<RideModel> temp = new ArrayList<>();
                        temp.addAll(mAcceptedRides);

                        for (RideModel bookingDetail : temp) {
                            if (bookingDetail.getId().intValue() == bookingID) {
                                mAcceptedRides.remove(bookingDetail);
                                mRidesAdpter.notifyDataSetChanged();
                                break;
                            }
                        }

                        // The empty-list message is updated after removal, since the last row may
                        // have gone.
                        setNoRidesMessage(mAcceptedRides);
                    }

                    // ErrorMessage is read and shown whatever the status; if the key is absent,
                    // getString throws and the catch below runs.
                    String errorMessage = resultOBJ.getString("ErrorMessage");
                    customToast.showToast(errorMessage);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                UiHelpers.hideProgressDialog();
                customToast.showToast(R.string.message_no_internet);
            }
        });
    }

    /**
     * Hides the list and shows the progressBar
     */
    private void setRefreshing() {
        // The counterpart of setData, which reverses both visibility changes.
        mRvRides.setVisibility(View.GONE);
        pbWait.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the rides fetched from backend to the local list and updates the data on screen.
     *
     * @param resultArray Response received from backend
     * @param dataState   Whether the fetched rides are pending or accepted
     * @throws JSONException If the keys arent found in the json.
     */
    private void afterGetRides(JSONArray resultArray, int dataState) throws JSONException {
        // Every element must have each required key; a missing one makes getInt or getString
        // throw, which ends the batch before setData runs, so rows added so far are not displayed.
        for (int i = 0; i < resultArray.length(); i++) {
            JSONObject obj = resultArray.getJSONObject(i);
            int bookingId = obj.getInt("Id");
            String toLocation = obj.getString("ToLocationName");
            String actualToLocation = obj.getString("ToLocationAddress");
            LocationModel locationModelToLoc = new LocationModel(toLocation, actualToLocation);
            double fromLatitude = obj.getDouble("FromLatitude");
            double fromLongtitude = obj.getDouble("FromLongtitude");
            String fromLocation = obj.getString("FromLocationName");
            String actualFromLocation = obj.getString("FromLocationAddress");
            LocationModel locationModelFromLoc = new LocationModel(fromLocation, actualFromLocation,
                    fromLatitude, fromLongtitude);
            int bookingStatusID = obj.getInt("BookingStatusId");
            int bookingTypeId = obj.getInt("BookingTypeId");
            int paymentStatusId = obj.getInt("PaymentStatusId");
            int sortOrder = obj.getInt("SortOrder");
            int passengerId = obj.getInt("PassengerId");
            String pickupDateSting = obj.getString("PickupDateString");
            String pickupTimeString = obj.getString("PickupTimeString");
            String pickUpDateTime = obj.getString("PickupDateTimeString");
            // TotalAmount is optional and defaults to 0.0; stops stays null when Stops is absent
            // or JSON null.
            double totalAmount = 0.0;
            ArrayList<LocationModel> stops = null;

            if (obj.has("TotalAmount")) {
                totalAmount = obj.getDouble("TotalAmount");
            }

            if (obj.has("Stops") && !obj.isNull("Stops")) {
                JSONArray stopsArray = obj.getJSONArray("Stops");
                stops = getStops(stopsArray);
            }

            String pickupDate = obj.getString("PickupDate");

            // Accepted rows also need passenger fields and Status; pending rows use the shorter
            // constructor, without passenger data or amount.
            if (dataState == R.id.btn_accepted) {
                String passengerFName = obj.getString("PassengerFirstName");
                String passengerLName = obj.getString("PassengerLastName");
                String passengerEmail = obj.getString("PassengerEmail");
                String passengerNo = obj.getString("PassengerContactNumber");
                String paymentStatus = obj.getString("Status");

                // Later matches overwrite earlier ones, so if rows 1 and 3 are Accepted the
                // position is 3; with no match the previous value is kept.
                if (bookingStatusID == Common.BookingStateType.Accepted.getValue()) {
                    acceptedRidePosition = i;
                }

                mAcceptedRides.add(new RideModel(bookingId, locationModelToLoc, locationModelFromLoc,
                        bookingStatusID, bookingTypeId, paymentStatusId, sortOrder, passengerId, pickUpDateTime,
                        paymentStatus, passengerFName, passengerLName, passengerEmail, passengerNo, pickupDateSting,
                        pickupTimeString, pickupDate, totalAmount, stops));
            } else {
                mBookingRides.add(new RideModel(bookingId, locationModelToLoc, locationModelFromLoc,
                        bookingStatusID, bookingTypeId, paymentStatusId, sortOrder, passengerId, pickUpDateTime,
                        pickupDateSting, pickupTimeString, pickupDate, stops));
            }
        }

        // When the helper reports that the session's booking is cancelled, given the fetched
        // accepted list, the session booking is cleared, and checkAcceptedRides then stops
        // blocking the pending tab.
        if (dataState == R.id.btn_accepted &&
                Helpers.checkAcceptedRideCancelled(
                        AppController.getmCurrentSession().getCurrentBooking(), mAcceptedRides)) {
            AppController.getmCurrentSession().setCurrentBooking(null);
        }

        setData(dataState);
    }

    /**
     * Forms a list of all the stops made by the user
     *
     * @param stopArray Array of stops set by user
     * @return List of LocationModel objects of all the stops
     * @throws JSONException If Keys not found in JSON
     */
    private ArrayList<LocationModel> getStops(JSONArray stopArray) throws JSONException {
        // Stops keep the array order, and each stop needs all four keys.
        ArrayList<LocationModel> stopList = new ArrayList<>();
        for (int j = 0; j < stopArray.length(); j++) {
            JSONObject stopsObj = stopArray.getJSONObject(j);
            String name = stopsObj.getString("LocationName");
            String address = stopsObj.getString("LocationAddress");
            double latitude = stopsObj.getDouble("Latitude");
            double longitude = stopsObj.getDouble("Longitude");
            stopList.add(new LocationModel(name, address, latitude, longitude));
        }
        return stopList;
    }

    /**
     * Sets the adapter of the recyclerView in fragment
     */
    private void setAdapter() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRvRides.setLayoutManager(layoutManager);
        // The fragment is passed in so the adapter can reach it, for example its public
        // showDeleteRideDialog.
        mRidesAdpter = new MyRidesAdapter(getContext(), this);
        mRvRides.setAdapter(mRidesAdpter);
    }

    /**
     * sets the data state response
     *
     * @param dataState State to be set
     */
    private void setAdapterData(int dataState) {
        // The tab is stored before the fetch, so refresh, scrolling and the empty-list text
        // already follow the new tab; ids other than the two buttons only update mDataState.
        mDataState = dataState;

        switch (dataState) {
            case R.id.btn_accepted:
                getAcceptedRides();
                break;
            case R.id.btn_pending:
                getPendingBooking();
                break;
        }
    }

    /**
     * sets data in the adapter
     *
     * @param dataState adapter data state to be set
     */
    private void setData(int dataState) {
        // Undoes setRefreshing and stops the swipe spinner that onRefresh started.
        mRefreshRides.setVisibility(View.VISIBLE);
        mRefreshRides.setRefreshing(false);
        pbWait.setVisibility(View.GONE);
        mRvRides.setVisibility(View.VISIBLE);

        ArrayList<RideModel> ridesList;

        // The accepted list is shown only for an accepted fetch when the pending tab was not
        // chosen; every other case shows mBookingRides, which can still be null before the first
        // pending response.
        if (dataState == R.id.btn_accepted && !isPending) {
            ridesList = mAcceptedRides;
        } else {
            ridesList = mBookingRides;
            // The pending button is styled as selected when the pending list shown has rows.
            if (mBookingRides != null && mBookingRides.size() > 0) {
                setButtonState(btnPending, btnAccepted, true);
            }
        }

        setNoRidesMessage(ridesList);
        // The adapter gets the tab value too, so it can render pending and accepted rows
        // differently.
        mRidesAdpter.setData(ridesList, dataState);
        mRidesAdpter.notifyDataSetChanged();
        scrollAndAnimate();
    }

    /**
     * Scrolls to the position of the accepted ride
     */
    private void scrollAndAnimate() {
        // Uses mDataState rather than the list just shown, and scrolls to the index recorded by
        // the latest accepted parse.
        if (mDataState == R.id.btn_accepted) {
            mRvRides.getLayoutManager().scrollToPosition(acceptedRidePosition);
        }
    }

    /**
     * Sets state of the Button
     *
     * @param btnSelected   Button to be in selected state
     * @param btnNonSelect  Button to be in Non-Selected state
     * @param changeBGColor Boolean value to change background
     */
    private void setButtonState(Button btnSelected, Button btnNonSelect, boolean changeBGColor) {
        // A true flag marks pending, the right-hand button, as selected; false marks accepted, the
        // left-hand one.
        int selectedDrawable = changeBGColor ? R.drawable.custom_btn_rigth_selected : R.drawable.custom_btn_left_selected;
        int normalDrawable = changeBGColor ? R.drawable.custom_btn_left : R.drawable.cutom_btn_rigth;

        // Any exception while setting drawables or colors is logged with its message, and the
        // remaining steps of this call are skipped.
        try {
            btnSelected.setBackgroundResource(selectedDrawable);
            btnNonSelect.setBackgroundResource(normalDrawable);
            btnSelected.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
            btnNonSelect.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color));
        } catch (Exception ex) {
            Log.e(MyRidesFragment.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Sets the message if there are no rides to display
     *
     * @param rideList List of rides to be displayed
     */
    private void setNoRidesMessage(ArrayList<RideModel> rideList) {
        // A null list and an empty list both count as no rides; the message text depends on
        // mDataState, not on which list was passed.
        if (rideList == null || rideList.size() <= 0) {
            if (mDataState == R.id.btn_accepted) {
                tvNoRidesMesage.setText(R.string.meg_noAccRides);
            } else {
                tvNoRidesMesage.setText(R.string.msg_noPendRides);
            }
            tvNoRidesMesage.setVisibility(View.VISIBLE);
        } else {
            tvNoRidesMesage.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public int getNameID() {
        // Returns the string resource that names this screen.
        return R.string.name_fragment_my_rides;
    }
}
