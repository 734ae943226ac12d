/*
 * Realm model tying a zone code and level to a coordinate mapping. matrix holds the values under
 * the xy2latlng_mat key as a flat list, boundary1D holds the values under boundary_1d, and areaId
 * holds an area id. Fields are public and mapped by Gson from their snake_case keys. The only
 * accessors are the realmGet$/realmSet$ pairs that the Realm proxy overrides for managed objects.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_galvetro_sdk_data_db_realm_LocationMappingRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class LocationMapping extends RealmObject implements com_galvetro_sdk_data_db_realm_LocationMappingRealmProxyInterface {

    /**
     * Flat list of doubles; the row and column layout is left to the code that reads it.
     */
    @SerializedName("xy2latlng_mat")
    public RealmList<Double> matrix;

    @SerializedName("boundary_1d")
    public RealmList<Double> boundary1D;

    @SerializedName("zone_code")
    public String zone;

    /**
     * Boxed, so a missing level stays null rather than defaulting to 0.
     */
    @SerializedName("level")
    public Integer level;

    @SerializedName("area_id")
    public String areaId;

    /**
     * Injects the Realm object context only when this instance is a Realm proxy.
     */
    public LocationMapping() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public RealmList realmGet$matrix() {
        return matrix;
    }

    @Override
    public void realmSet$matrix(RealmList value) {
        this.matrix = value;
    }

    @Override
    public RealmList realmGet$boundary1D() {
        return boundary1D;
    }

    @Override
    public void realmSet$boundary1D(RealmList value) {
        this.boundary1D = value;
    }

    @Override
    public String realmGet$zone() {
        return zone;
    }

    @Override
    public void realmSet$zone(String value) {
        this.zone = value;
    }

    @Override
    public Integer realmGet$level() {
        return level;
    }

    @Override
    public void realmSet$level(Integer value) {
        this.level = value;
    }

    @Override
    public String realmGet$areaId() {
        return areaId;
    }

    @Override
    public void realmSet$areaId(String value) {
        this.areaId = value;
    }
}
