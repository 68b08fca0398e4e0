package com.dd.catablackcardriver.model;

import com.google.gson.annotations.SerializedName;

/**
 * One element of the GetAdditionalFeatures reply, read by Gson.
 */
public class AdditionalFeatureModel {
    @SerializedName("Id")
    private int id;
    @SerializedName("FeatureName")
    private String featureName;
    @SerializedName("IsActive")
    private boolean isActive;

    public boolean isActive() {
        return isActive;
    }
}
