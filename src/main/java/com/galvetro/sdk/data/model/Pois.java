package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Poi;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POIs reply: the full list, or only latest_at when the stored POIs are still current.
 */
public class Pois {
    @SerializedName("latest_at")
    private Long latestAt;

    @SerializedName("data")
    private List<Poi> poi;

    public Long getLatestAt() {
        return latestAt;
    }

    public List<Poi> getPoi() {
        return poi;
    }
}
