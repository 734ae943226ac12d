/*
 * Models the Gson body of the telemetry upload. Its public fields are set directly before
 * serialization. JSON keys come from the SerializedName annotations, so renaming a Java field does
 * not change what is sent.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the telemetry upload: the device, the app and the tracked items.
 */
public class Analytics {
    @SerializedName("os")
    public String os;

    @SerializedName("model")
    public String model;

    @SerializedName("manufacturer")
    public String manufacturer;

    @SerializedName("build")
    public String build;

    @SerializedName("app_id")
    public String appId;

    @SerializedName("version")
    public String version;

    @SerializedName("package_name")
    public String packageName;

    /**
     * Each item is written with its own Gson mapping, including its content list.
     */
    @SerializedName("data")
    public List<TrackingItem> data;
}
