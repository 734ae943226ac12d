package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;

/**
 * The host and venue that the stored location engine data belongs to.
 */
public class LocationEngineInfo extends RealmObject {

    private String venueCode;

    private String baseHostUrl;

    public LocationEngineInfo() {
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }

    public String getVenueCode() {
        return venueCode;
    }

    public void setBaseHostUrl(String baseHostUrl) {
        this.baseHostUrl = baseHostUrl;
    }

    public void setVenueCode(String venueCode) {
        this.venueCode = venueCode;
    }
}
