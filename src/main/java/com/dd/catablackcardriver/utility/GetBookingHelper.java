/*
 * Builds a BookingModel from one booking JSON object and passes it to an IGetBookingListener. The
 * constructor only stores the object and the listener. Nothing is read until
 * setBookingDateFromJson runs, which fills every field in one pass and calls afterGetBoooking
 * once, at the very end. A JSONException from a required key or a malformed stop ends the call
 * before the listener hears anything.
 */
package com.dd.catablackcardriver.utility;

import com.dd.catablackcardriver.listener.IGetBookingListener;
import com.dd.catablackcardriver.model.BookingModel;
import com.dd.catablackcardriver.model.LocationModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns a GetBookingDetails reply into a BookingModel and hands it to the listener. Id and the
 * status, type and payment ids are required; every other key is optional and a missing or null
 * one gives the default (0, false, null).
 */
public class GetBookingHelper {
    /**
     * Held by reference, so changes made to the object before setBookingDateFromJson runs are what
     * gets parsed.
     */
    private JSONObject mJson;
    private IGetBookingListener mListener;

    public GetBookingHelper(JSONObject json, IGetBookingListener listener) {
        this.mJson = json;
        this.mListener = listener;
    }

    public void setBookingDateFromJson() throws JSONException {
        JSONObject o = mJson;
        BookingModel b = new BookingModel();
        // getInt throws when the key is missing or cannot be read as an int, so a reply without
        // these four ids never reaches the listener.
        b.bookingId = o.getInt("Id");
        b.bookingStatusId = o.getInt("BookingStatusId");
        b.bookingTypeId = o.getInt("BookingTypeId");
        b.paymentStatusId = o.getInt("PaymentStatusId");
        b.vehicleType = text(o, "VehicleType");
        b.passengerName = text(o, "PassengerName");
        b.pasengerPhone = text(o, "PassengerPhone");
        b.pickupDateTimeString = text(o, "PickupDateTimeString");
        // optInt gives 0 for a missing or null key, so an explicit 0 and an absent count look the
        // same.
        b.numberOfPassenger = o.optInt("NumberOfPassenger");
        b.airlineName = text(o, "AirlineName");
        b.flightName = text(o, "FlightName");
        b.comments = text(o, "Comments");
        b.pickupSign = text(o, "PickupSign");
        b.contactPasengerPhone = text(o, "ContactPassengerPhone");
        b.contactPassengerFirstName = text(o, "ContactPassengerFirstName");
        // Unlike the text helper, a missing or null last name becomes "", so this field is never
        // null after parsing.
        b.contactPassengerLastName = o.isNull("ContactPassengerLastName") ? "" : o.optString("ContactPassengerLastName");
        b.contactPasengerEmail = text(o, "ContactPassengerEmail");
        b.carSeats = o.optInt("CarSeats");
        b.carSeatType1 = text(o, "CarSeatType1");
        b.carSeatType2 = text(o, "CarSeatType2");
        b.isAirportSelectedLocation = o.optBoolean("IsAirportSelectedLocation");
        b.isMeetInGreet = o.optBoolean("IsMeetAndGreet");
        b.gateNo = text(o, "GateNo");
        // The conditional yields null rather than false when the key is missing or JSON null.
        b.isArrival = o.isNull("IsArrival") ? null : o.optBoolean("IsArrival");
        b.noOfHours = o.optInt("NoOfHours");
        b.isRideNow = o.optBoolean("IsRideNow");
        b.setBodyGuardRequired(o.optBoolean("IsBodyGuardRequired"));
        b.setBodyGuardCharges(o.optDouble("BodyGuardCharges", 0));
        b.fromLocationName = text(o, "FromLocationName");
        b.fromLocationAddress = text(o, "FromLocationAddress");
        b.fromLatitude = o.optDouble("FromLatitude", 0);
        // The key is read exactly as spelled here, "FromLongtitude", while the destination reads
        // "ToLongitude"; a key that does not match the reply gives 0 without any error.
        b.fromLongitude = o.optDouble("FromLongtitude", 0);
        b.toLocationName = text(o, "ToLocationName");
        b.toLocationAddress = text(o, "ToLocationAddress");
        b.toLatitude = o.optDouble("ToLatitude", 0);
        b.toLongitude = o.optDouble("ToLongitude", 0);
        // optJSONArray gives null for an absent, null or non-array value, so stops is then left as
        // BookingModel sets it, while [] gives an empty list.
        JSONArray stops = o.optJSONArray("Stops");
        if (stops != null) {
            b.stops = new ArrayList<>();
            for (int i = 0; i < stops.length(); i++) {
                // getJSONObject throws for an element that is not an object, which abandons the
                // whole booking, not just that stop.
                JSONObject stop = stops.getJSONObject(i);
                b.stops.add(new LocationModel(text(stop, "LocationName"), text(stop, "LocationAddress"),
                        stop.optDouble("Latitude", 0), stop.optDouble("Longitude", 0)));
            }
        }
        mListener.afterGetBoooking(b);
    }

    /**
     * The key's text, or null when it is missing or JSON null.
     */
    private static String text(JSONObject o, String key) {
        // For example, {"Comments": ""} gives "", while {"Comments": null} or no key at all gives
        // null.
        return o.isNull(key) ? null : o.optString(key);
    }
}
