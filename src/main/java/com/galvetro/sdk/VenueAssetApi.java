/*
 * Retrofit endpoints for generated offline assets and per-venue configuration. They return the
 * offline data archive as a raw zip body, its version file converted into a string map, and the
 * mapping configuration. Each takes the venue code as an unescaped path segment.
 */
package com.galvetro.sdk;

import com.galvetro.sdk.data.model.MappingConfigResponse;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.Map;

interface VenueAssetApi {
    @GET("api/venue/generated_assets/{venue_code}/offline_data/current_data.zip")
    Observable<ResponseBody> getOfflineDataZip(@Path(value = "venue_code", encoded = true) String venueCode);

    @GET("api/venue/generated_assets/{venue_code}/offline_data/version.json")
    Observable<Map<String, String>> getOfflineDataVersion(@Path(value = "venue_code", encoded = true) String venueCode);

    @GET("api/venue/{venue_code}/config")
    Observable<MappingConfigResponse> getVenueConfig(@Path(value = "venue_code", encoded = true) String venueCode);
}
