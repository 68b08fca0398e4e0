/*
 * Holds a place as public name, address and coordinate fields. Each constructor fills only some of
 * them, and the fields it leaves out keep Java defaults: null for strings, 0.0 for coordinates.
 */
package com.dd.catablackcardriver.model;

/**
 * A named place, a point, or both.
 */
public class LocationModel {
    public String locationName;
    public String locationAddress;
    public double latitude;
    public double longitude;

    public LocationModel(String locationName, String locationAddress) {
        this.locationName = locationName;
        this.locationAddress = locationAddress;
    }

    public LocationModel(String locationName, String locationAddress, double latitude, double longitude) {
        this(locationName, locationAddress);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
