/*
 * Realm-persisted point of interest, filled by Gson from the JSON keys in its SerializedName
 * annotations and keyed by its code. Its position is a two-element coordinates list plus a level
 * and zone code. Latitude, longitude, a LatLng and a VenueLocation are all derived from that list.
 * Translated name and address, categories and map icons are held as linked Realm objects. The type
 * strings occupant and amenity are exposed as constants.
 */
package com.galvetro.sdk.data.db.realm;

import com.galvetro.sdk.data.model.VenueLocation;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Poi extends RealmObject {

    public static final String TYPE_OCCUPANT = "occupant";
    public static final String TYPE_AMENITY = "amenity";

    /**
     * Primary key, so the code alone identifies which Realm row this point of interest is.
     */
    @PrimaryKey
    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("node")
    @Expose
    private String node;

    @SerializedName("name")
    @Expose
    private Translatable name;

    // GeoJSON order: longitude first, then latitude
    @SerializedName("coordinates")
    @Expose
    private RealmList<Double> coordinates;

    @SerializedName("level")
    @Expose
    private Integer level;

    @SerializedName("zone_code")
    @Expose
    private String zoneCode;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("amenity_categories")
    @Expose
    private RealmList<Category> amenityCategories;

    @SerializedName("occupant_categories")
    @Expose
    private RealmList<Category> occupantCategories;

    @SerializedName("display_address")
    @Expose
    private Translatable displayAddress;

    @SerializedName("image_url")
    @Expose
    private String imageUrl;

    @SerializedName("area")
    private String area;

    @SerializedName("icons")
    private RealmList<ImageInfo> mapIcons;

    public Poi() {
    }

    
    public String getCode() {
        return code;
    }

    public String getNode() {
        return node;
    }

    public Translatable getName() {
        return name;
    }

    /**
     * Reads index 0 of the GeoJSON pair, so coordinates must be non-null and non-empty. A null
     * element fails when it is unboxed to double.
     */
    public double getLongitude() {
        return coordinates.get(0);
    }

    /**
     * Index 1, so this needs at least two elements.
     */
    public double getLatitude() {
        return coordinates.get(1);
    }

    /**
     * LatLng takes latitude first, so the pair is swapped: coordinates [114.17, 22.30] give
     * LatLng(22.30, 114.17).
     */
    public LatLng getLatLng() {
        return new LatLng(coordinates.get(1), coordinates.get(0));
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Uses the same latitude-first swap as getLatLng, with level passed through even when it is
     * null.
     */
    public VenueLocation getVenueLocation() {
        return new VenueLocation(coordinates.get(1), coordinates.get(0), level, zoneCode);
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public RealmList<Category> getAmenityCategories() {
        return amenityCategories;
    }

    public RealmList<Category> getOccupantCategories() {
        return occupantCategories;
    }

    public Translatable getDisplayAddress() {
        return displayAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getArea() {
        return area;
    }

    /**
     * Only the first icon's url is used. A null or empty icon list gives null instead of throwing.
     */
    public String getMapIconUrl() {
        if (mapIcons == null) {
            return null;
        }

        if (mapIcons.size() == 0) {
            return null;
        }

        return mapIcons.get(0).url;
    }
}
