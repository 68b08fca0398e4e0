/*
 * Plain holder for one booking's details: most fields are public and assigned directly by whoever
 * fills the model, while the two bodyguard fields go through accessors. The two address getters
 * merge a location's name and address into one display string through joinAddress, so screens get
 * a single text per end of the ride.
 */
package com.dd.catablackcardriver.model;

import java.util.List;

/**
 * The booking details (GetBookingDetails), filled by GetBookingHelper. Field spellings follow
 * their readers.
 */
public class BookingModel {
    public int bookingId;
    public int bookingStatusId;
    public int bookingTypeId;
    public int paymentStatusId;
    public String vehicleType;
    public String passengerName;
    public String pasengerPhone;
    public String pickupDateTimeString;
    public int numberOfPassenger;
    public String airlineName;
    public String flightName;
    public String comments;
    public String pickupSign;
    public String contactPasengerPhone;
    public String contactPassengerFirstName;
    public String contactPassengerLastName;
    public String contactPasengerEmail;
    public int carSeats;
    public String carSeatType1;
    public String carSeatType2;
    public boolean isAirportSelectedLocation;
    public boolean isMeetInGreet;
    public String gateNo;
    /**
     * Boxed so it can hold null, which a boolean field cannot; callers must check it before
     * unboxing.
     */
    public Boolean isArrival;
    public int noOfHours;
    public boolean isRideNow;
    public String fromLocationName;
    public String fromLocationAddress;
    public double fromLatitude;
    public double fromLongitude;
    public String toLocationName;
    public String toLocationAddress;
    public double toLatitude;
    public double toLongitude;
    /**
     * Intermediate stops between pickup and drop-off; like every reference field here it stays
     * null unless assigned.
     */
    public List<LocationModel> stops;
    private boolean bodyGuardRequired;
    private double bodyGuardCharges;

    public String getPasengerPhone() {
        return pasengerPhone;
    }

    public String getCompleteAddressFrom() {
        return joinAddress(fromLocationName, fromLocationAddress);
    }

    public String getCompleteAddressTo() {
        return joinAddress(toLocationName, toLocationAddress);
    }

    /**
     * Name, a newline, then address; a missing part (null, "" or "null") is left out.
     */
    private static String joinAddress(String name, String address) {
        // The word "null" counts as missing too; e.g. name "Airport" with address "null" gives
        // "Airport", a name and an address give both on two lines, and neither gives "".
        boolean hasName = name != null && !name.isEmpty() && !name.equals("null");
        boolean hasAddress = address != null && !address.isEmpty() && !address.equals("null");
        if (hasName && hasAddress)
            return name + "\n" + address;
        return hasName ? name : (hasAddress ? address : "");
    }

    public boolean isBodyGuardRequired() {
        return bodyGuardRequired;
    }

    public void setBodyGuardRequired(boolean bodyGuardRequired) {
        this.bodyGuardRequired = bodyGuardRequired;
    }

    public double getBodyGuardCharges() {
        return bodyGuardCharges;
    }

    public void setBodyGuardCharges(double bodyGuardCharges) {
        this.bodyGuardCharges = bodyGuardCharges;
    }
}
