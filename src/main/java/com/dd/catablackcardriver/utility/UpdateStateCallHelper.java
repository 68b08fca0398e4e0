/*
 * Chooses and builds the Retrofit request that moves one booking to its next state for the
 * logged-in driver. The constructor captures the API client, the booking and the driver id.
 * getCallForUpdate then reads the booking's current status on each call and returns a Call that
 * has not been run, so the caller must execute or enqueue it.
 */
package com.dd.catablackcardriver.utility;

import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.network.IApiInterface;

import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class UpdateStateCallHelper {

    private IApiInterface mApiClient;
    private BookingModel mBookingModel;
    private int mStatusId, mDriverId;
    private double lat, lng;

    public UpdateStateCallHelper(IApiInterface apiInterface, BookingModel bookingModel) {
        mApiClient = apiInterface;
        mBookingModel = bookingModel;
        // The driver id is read once here, so a login change after construction is not picked up.
        mDriverId  = AppController.getmLoginDriver().getDriverId();
        // Coordinates stay at zero; nothing in this class changes them before they are sent.
        lat =  0;
        lng = 0;
    }

    // Picks the API call that advances the booking from its current state
    public Call<ResponseBody> getCallForUpdate(boolean isNoShowFlag) {
        // Read fresh on each call, so reusing the helper after the status changes picks the next
        // step. A no-show request takes priority over any status, and a status outside the listed
        // states yields null, which the caller must check.
        mStatusId = mBookingModel.bookingStatusId;

        if (isNoShowFlag) {
            return mApiClient.markNoShow("MarkBookingNoShow", mBookingModel.bookingId, mDriverId,lat,lng);
        } else if (mStatusId == Common.BookingStateType.Pending.getValue()) {
            return mApiClient.markAccepted("MarkBookingAccepted", mBookingModel.bookingId, mDriverId,lat,lng);
        } else if (mStatusId == Common.BookingStateType.Accepted.getValue()) {
            // On-the-way, arrived and done requests also carry the current time, formatted by
            // DateHelper.
            return mApiClient.markOTW("MarkBookingOnTheWay", mBookingModel.bookingId, mDriverId,lat,lng,DateHelper.getInstance().getDateString(new Date()));
        } else if (mStatusId == Common.BookingStateType.DriverIsOnTheWay.getValue()) {
            return mApiClient.markArrived("MarkBookingArrived", mBookingModel.bookingId, mDriverId,lat,lng,DateHelper.getInstance().getDateString(new Date()));
        } else if (mStatusId == Common.BookingStateType.DriverOnLocation.getValue()) {
            return mApiClient.markPOB("MarkBookingOnBoard2", mBookingModel.bookingId, mDriverId);
        } else if (mStatusId == Common.BookingStateType.PassengerOnBoard.getValue()) {
            return mApiClient.markDone("MarkBookingDone2", mBookingModel.bookingId, mDriverId,DateHelper.getInstance().getDateString(new Date()));
        }
        else if (mStatusId == Common.BookingStateType.Completed.getValue()) {
            return mApiClient.markProceedToCharges("ProceedToAdditionalChargesScreen", mBookingModel.bookingId, mDriverId);
        }
        return null;
    }
}
