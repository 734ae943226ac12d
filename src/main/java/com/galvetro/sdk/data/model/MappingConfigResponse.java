package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.LocationMapping;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Venue config reply: the mappings from the positioning engine's areas to venue coordinates.
 */
public class MappingConfigResponse {
    @SerializedName("scope")
    private List<LocationMapping> scope;

    public List<LocationMapping> getScope() {
        return scope;
    }
}
