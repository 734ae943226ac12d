package com.galvetro.sdk;

import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.model.Analytics;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.Pois;
import com.galvetro.sdk.data.model.SyncResponse;

import e.b.k;

import g.e0;

import http.annotation.a_2;
import http.annotation.f_2;
import http.annotation.m;
import http.annotation.q;
import http.annotation.r;
import http.annotation.v;

/**
 * All venue paths are relative and place venueCode inside the path. filterDeltaDt is a primitive
 * long on every method that takes it, so callers must always pass a number and cannot pass null.
 */
interface VenueApi {
    @m("api/sync/app")
    k<SyncResponse> syncApp(@a_2 Analytics analytics);

    @f_2("api/venue/{venue_code}/info")
    k<Info> getVenueInfo(@q(value = "venue_code", encoded = true) String venueCode);

    @f_2("api/venue/{venue_code}/categories")
    k<Categories> getVenueCategories(@q(value = "venue_code", encoded = true) String venueCode,
                                     @r("filter_delta") String filterDelta,
                                     @r("filter_delta_dt") long filterDeltaDt);

    /**
     * Only the paths and pois calls take a dataset argument alongside the delta filter.
     */
    @f_2("api/venue/{venue_code}/paths")
    k<e0> getVenuePaths(@q(value = "venue_code", encoded = true) String venueCode,
                        @r("filter_delta") String filterDelta,
                        @r("filter_delta_dt") long filterDeltaDt,
                        @r(value = "dataset", encoded = true) String dataset);

    /**
     * venue_code sits directly before the .json suffix, so a code containing a dot changes the
     * file name seen by the server.
     */
    @f_2("api/venue/geo/{venue_code}.json")
    k<e0> getVenueGeoJson(@q(value = "venue_code", encoded = true) String venueCode,
                          @r("geo_format") String geoFormat,
                          @r("style") String style,
                          @r("filter_delta") String filterDelta,
                          @r("filter_delta_dt") long filterDeltaDt);

    /**
     * No path template is given here. The whole target comes from the url argument.
     */
    @f_2
    k<e0> fetchUrl(@v String url);

    @f_2("api/venue/{venue_code}/levels")
    k<Levels> getVenueLevels(@q(value = "venue_code", encoded = true) String venueCode,
                             @r("filter_delta") String filterDelta,
                             @r("filter_delta_dt") long filterDeltaDt);

    @f_2("api/venue/{venue_code}/pois")
    k<Pois> getVenuePois(@q(value = "venue_code", encoded = true) String venueCode,
                         @r("filter_delta") String filterDelta,
                         @r("filter_delta_dt") long filterDeltaDt,
                         @r(value = "dataset", encoded = true) String dataset);

    /**
     * geo_format is fixed to lnglat in the template itself, unlike getVenueGeoJson, where the
     * caller passes it.
     */
    @f_2("api/venue/section/{venue_code}?geo_format=lnglat")
    k<e0> getSectionGeometry(@q(value = "venue_code", encoded = true) String venueCode,
                             @r("filter_delta") String filterDelta,
                             @r("filter_delta_dt") long filterDeltaDt);

    /**
     * Notifications use the same delta filter pair as levels and categories.
     */
    @f_2("api/venue/{venue_code}/notifications")
    k<e0> getVenueNotifications(@q(value = "venue_code", encoded = true) String venueCode,
                                @r("filter_delta") String filterDelta,
                                @r("filter_delta_dt") long filterDeltaDt);
}
