/*
 * Holds one booking as shown in the driver's rides list, built by one of two constructors. The
 * shorter one fills the ids, locations, pickup texts and stops. The longer one calls it, then adds
 * the status text, passenger name, email, contact number and total. Getters read the fields back,
 * flattening the two locations into name and address strings and turning the pickup location into
 * a map point. Fields the shorter constructor skips stay null, and totalAmount stays 0.0.
 */
package com.dd.catablackcardriver.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One row of the rides list. Pending rows carry no passenger details, status text or total.
 */
public class RideModel {
    /**
     * Boxed types, but both constructors take int and set these two, so they are never null when
     * built here.
     */
    private Integer id;
    private LocationModel toLocation;
    private LocationModel fromLocation;
    private Integer bookingStatusId;
    private int bookingTypeId;
    private int paymentStatusId;
    private int sortOrder;
    private int passengerId;
    private String pickupDateTimeString;
    private String bookingStatus;
    private String passengerFirstName;
    private String passengerLastName;
    private String passengerEmail;
    private String passengerContactNumber;
    private String pickUpDateString;
    private String pickUpTimeString;
    private String pickupDate;
    private double totalAmount;
    /**
     * Intermediate stops as given; the list reference is stored directly, so later changes the
     * caller makes to it show here.
     */
    private ArrayList<LocationModel> stops;

    /**
     * Accepted row, with the passenger's details and the "Status" text.
     */
    public RideModel(int id, LocationModel toLocation, LocationModel fromLocation, int bookingStatusId,
                     int bookingTypeId, int paymentStatusId, int sortOrder, int passengerId,
                     String pickupDateTimeString, String bookingStatus, String passengerFirstName,
                     String passengerLastName, String passengerEmail, String passengerContactNumber,
                     String pickUpDateString, String pickUpTimeString, String pickupDate,
                     double totalAmount, ArrayList<LocationModel> stops) {
        // Sets the shared fields first, so only the fields specific to accepted rows are assigned
        // below.
        this(id, toLocation, fromLocation, bookingStatusId, bookingTypeId, paymentStatusId, sortOrder,
                passengerId, pickupDateTimeString, pickUpDateString, pickUpTimeString, pickupDate, stops);
        this.bookingStatus = bookingStatus;
        this.passengerFirstName = passengerFirstName;
        this.passengerLastName = passengerLastName;
        this.passengerEmail = passengerEmail;
        this.passengerContactNumber = passengerContactNumber;
        this.totalAmount = totalAmount;
    }

    /**
     * Pending row.
     */
    public RideModel(int id, LocationModel toLocation, LocationModel fromLocation, int bookingStatusId,
                     int bookingTypeId, int paymentStatusId, int sortOrder, int passengerId,
                     String pickupDateTimeString, String pickUpDateString, String pickUpTimeString,
                     String pickupDate, ArrayList<LocationModel> stops) {
        this.id = id;
        this.toLocation = toLocation;
        this.fromLocation = fromLocation;
        this.bookingStatusId = bookingStatusId;
        this.bookingTypeId = bookingTypeId;
        this.paymentStatusId = paymentStatusId;
        this.sortOrder = sortOrder;
        this.passengerId = passengerId;
        this.pickupDateTimeString = pickupDateTimeString;
        this.pickUpDateString = pickUpDateString;
        this.pickUpTimeString = pickUpTimeString;
        this.pickupDate = pickupDate;
        this.stops = stops;
    }

    public Integer getId() {
        return id;
    }

    public String getToLocationName() {
        // A missing location yields null rather than an exception; the other three name and
        // address getters follow the same rule.
        return toLocation == null ? null : toLocation.locationName;
    }

    public String getToLocationAddress() {
        return toLocation == null ? null : toLocation.locationAddress;
    }

    public String getFromLocationName() {
        return fromLocation == null ? null : fromLocation.locationName;
    }

    public String getFromLocationAddress() {
        return fromLocation == null ? null : fromLocation.locationAddress;
    }

    /**
     * The pickup point, for navigation.
     */
    public LatLng getFromlocaLatLng() {
        // Unlike the name and address getters, this requires fromLocation to be non-null. A
        // location built from name and address only yields the point (0, 0).
        return new LatLng(fromLocation.latitude, fromLocation.longitude);
    }

    public Integer getBookingStatusId() {
        return bookingStatusId;
    }

    public int getBookingTypeId() {
        return bookingTypeId;
    }

    public int getPaymentStatusId() {
        return paymentStatusId;
    }

    public int getPassengerId() {
        return passengerId;
    }

    /**
     * 0.0 on rows built with the pending constructor.
     */
    public double getTotalAmount() {
        return totalAmount;
    }

    public String getPickUpDateString() {
        return pickUpDateString;
    }

    public String getPickUpTimeString() {
        return pickUpTimeString;
    }

    public ArrayList<LocationModel> getStops() {
        return stops;
    }

    /**
     * First and last name of the passenger, either part left out when missing.
     */
    public String getFullName() {
        String first = passengerFirstName == null ? "" : passengerFirstName;
        String last = passengerLastName == null ? "" : passengerLastName;
        // Trimming drops the joining space when a part is missing: first "Ann" and last null give
        // "Ann " and then "Ann". Both null, as on pending rows, give an empty string.
        return (first + " " + last).trim();
    }

    public String getPassengerContactNumber() {
        return passengerContactNumber;
    }

    /**
     * Null on rows built with the pending constructor; Common.getStatusFromId can produce the text
     * from the status id instead.
     */
    public String getBookingStatus() {
        return bookingStatus;
    }
}
