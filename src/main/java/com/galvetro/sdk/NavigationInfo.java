package com.galvetro.sdk;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;

import java.util.List;

/**
 * A snapshot of an ongoing navigation, as CustomMapFragment reports it.
 */
public class NavigationInfo {
    /** The start POI of a demonstration; null for a navigation from the current location. */
    public Poi origin;
    public Poi destination;
    /** The last user location, for a navigation from the current location. */
    public VenueLocation latestUserLocation;
    /** Estimated route distance in meters. */
    public double distanceToDestination;
    public List<NavigationPath> navigationPaths;
}
