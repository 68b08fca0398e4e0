/*
 * Holds five values fixed at construction and read back through getters. There are no setters, so
 * an instance never changes after it is built.
 */
package com.dd.catablackcardriver.model;

/**
 * A vehicle (id, name, tag, photo, info) or a vehicle type (type id and name only).
 */
public class VehicleModel {
    private int vehicleId;
    private String vehicleName;
    private String vehicleLicenceNo;
    private String vehiclePhotoUrl;
    private String additionalInfo;

    /**
     * The photo URL is stored as given; Common.getDisplayPath can turn a server path into a full
     * URL.
     */
    public VehicleModel(int vehicleId, String vehicleName, String vehicleLicenceNo, String vehiclePhotoUrl, String additionalInfo) {
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;
        this.vehicleLicenceNo = vehicleLicenceNo;
        this.vehiclePhotoUrl = vehiclePhotoUrl;
        this.additionalInfo = additionalInfo;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getVehicleLicenceNo() {
        return vehicleLicenceNo;
    }

    public String getVehiclePhotoUrl() {
        return vehiclePhotoUrl;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
