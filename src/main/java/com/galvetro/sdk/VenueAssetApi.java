package com.galvetro.sdk;

import com.galvetro.sdk.data.model.MappingConfigResponse;

import e.b.k;

import g.e0;

import http.annotation.f_2;
import http.annotation.q;

import java.util.Map;

/**
 * Every path is relative, so it resolves against the base URL of the client that builds this
 * interface.
 */
interface VenueAssetApi {
    @f_2("api/venue/generated_assets/{venue_code}/offline_data/current_data.zip")
    k<e0> getOfflineDataZip(@q(value = "venue_code", encoded = true) String venueCode);

    /**
     * The version file is read as a flat map of string keys to string values.
     */
    @f_2("api/venue/generated_assets/{venue_code}/offline_data/version.json")
    k<Map<String, String>> getOfflineDataVersion(@q(value = "venue_code", encoded = true) String venueCode);

    @f_2("api/venue/{venue_code}/config")
    k<MappingConfigResponse> getVenueConfig(@q(value = "venue_code", encoded = true) String venueCode);
}
