/*
 * Holds the logged-in driver, built from a login reply by fromJson and then changed through
 * setters. The id has no setter, so it stays what the reply gave.
 */
package com.dd.catablackcardriver.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in driver. Plain fields, so Gson can store it in shared preferences.
 */
public class UserModel {
    private int driverId;
    private String firstName;
    private String lastName;
    private String driverPhone;
    private String profilePhoto;
    private boolean rideNow;

    /**
     * Reads a LoginDriver reply; DriverId is required, the other keys are optional and JSON null
     * reads as "".
     */
    public static UserModel fromJson(JSONObject obj) throws JSONException {
        UserModel user = new UserModel();
        // getInt throws JSONException when DriverId is absent or not numeric, so a reply without
        // it fails the whole read.
        user.driverId = obj.getInt("DriverId");
        user.firstName = text(obj, "FirstName");
        user.lastName = text(obj, "LastName");
        user.driverPhone = text(obj, "Phone");
        user.profilePhoto = text(obj, "Photo");
        // A missing IsRideNow key reads as false.
        user.rideNow = obj.optBoolean("IsRideNow", false);
        return user;
    }

    private static String text(JSONObject obj, String key) {
        // isNull is true both for an absent key and for JSON null, so either case gives "" instead
        // of the text "null". A numeric value comes back as its string form.
        return obj.isNull(key) ? "" : obj.optString(key, "");
    }

    public int getDriverId() {
        return driverId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public boolean isRideNow() {
        return rideNow;
    }

    public void setRideNow(boolean rideNow) {
        this.rideNow = rideNow;
    }
}
