package com.galvetro.sdk.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the telemetry upload; result is "success" when the items were taken.
 */
public class SyncResponse {
    @SerializedName("result")
    private String result;

    public String getResult() {
        return result;
    }
}
