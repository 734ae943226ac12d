/*
 * Declares the Retrofit HTTP endpoints for venue data; each returns an RxJava Observable that
 * emits the response body. Most calls take the venue code as an encoded path segment, so it is
 * inserted as given without percent-escaping. Most also take filter_delta and filter_delta_dt
 * query parameters, which are passed through unchanged. Model-typed responses are converted by the
 * configured converter; ResponseBody responses leave the raw bytes for the caller to parse.
 */
package com.galvetro.sdk;

import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.model.Analytics;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.Pois;
import com.galvetro.sdk.data.model.SyncResponse;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface VenueApi {
    /**
     * Sends the analytics object as the request body, serialized by the configured converter, and
     * emits the sync response.
     */
    @POST("api/sync/app")
    Observable<SyncResponse> syncApp(@Body Analytics analytics);

    /**
     * Emits the body converted straight into the Realm Info model, so the result has the type that
     * is persisted.
     */
    @GET("api/venue/{venue_code}/info")
    Observable<Info> getVenueInfo(@Path(value = "venue_code", encoded = true) String venueCode);

    @GET("api/venue/{venue_code}/categories")
    Observable<Categories> getVenueCategories(@Path(value = "venue_code", encoded = true) String venueCode,
                                     @Query("filter_delta") String filterDelta,
                                     @Query("filter_delta_dt") long filterDeltaDt);

    /**
     * dataset is marked encoded, so its characters are sent as given rather than escaped.
     */
    @GET("api/venue/{venue_code}/paths")
    Observable<ResponseBody> getVenuePaths(@Path(value = "venue_code", encoded = true) String venueCode,
                        @Query("filter_delta") String filterDelta,
                        @Query("filter_delta_dt") long filterDeltaDt,
                        @Query(value = "dataset", encoded = true) String dataset);

    /**
     * The venue code is followed by .json in the path; geo_format and style are ordinary query
     * strings, and the body comes back raw.
     */
    @GET("api/venue/geo/{venue_code}.json")
    Observable<ResponseBody> getVenueGeoJson(@Path(value = "venue_code", encoded = true) String venueCode,
                          @Query("geo_format") String geoFormat,
                          @Query("style") String style,
                          @Query("filter_delta") String filterDelta,
                          @Query("filter_delta_dt") long filterDeltaDt);

    /**
     * The URL is given at call time. An absolute URL replaces the base URL entirely, so this can
     * fetch files outside the api/ paths.
     */
    @GET
    Observable<ResponseBody> fetchUrl(@Url String url);

    @GET("api/venue/{venue_code}/levels")
    Observable<Levels> getVenueLevels(@Path(value = "venue_code", encoded = true) String venueCode,
                             @Query("filter_delta") String filterDelta,
                             @Query("filter_delta_dt") long filterDeltaDt);

    @GET("api/venue/{venue_code}/pois")
    Observable<Pois> getVenuePois(@Path(value = "venue_code", encoded = true) String venueCode,
                         @Query("filter_delta") String filterDelta,
                         @Query("filter_delta_dt") long filterDeltaDt,
                         @Query(value = "dataset", encoded = true) String dataset);

    /**
     * geo_format=lnglat is fixed in the path template, and Retrofit appends filter_delta and
     * filter_delta_dt after it.
     */
    @GET("api/venue/section/{venue_code}?geo_format=lnglat")
    Observable<ResponseBody> getSectionGeometry(@Path(value = "venue_code", encoded = true) String venueCode,
                             @Query("filter_delta") String filterDelta,
                             @Query("filter_delta_dt") long filterDeltaDt);

    @GET("api/venue/{venue_code}/notifications")
    Observable<ResponseBody> getVenueNotifications(@Path(value = "venue_code", encoded = true) String venueCode,
                                @Query("filter_delta") String filterDelta,
                                @Query("filter_delta_dt") long filterDeltaDt);
}
