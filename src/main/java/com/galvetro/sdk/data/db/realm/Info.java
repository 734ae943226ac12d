/*
 * Realm model for venue metadata; getVenueInfo emits this type. Server JSON fills the geodata
 * version, dataset and default level slug. venueCode and baseHostUrl carry no Gson annotations and
 * have setters so code can assign them. The three @Expose fields are the ones Gson keeps if it is
 * configured to require @Expose. Every getter and setter forwards to a realmGet$/realmSet$
 * accessor, so managed proxies read and write the database.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_galvetro_sdk_data_db_realm_InfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Info extends RealmObject implements com_galvetro_sdk_data_db_realm_InfoRealmProxyInterface {
    /**
     * Not annotated for Gson; assigned through setVenueCode.
     */
    private String venueCode;
    /**
     * Likewise unannotated; assigned through setBaseHostUrl.
     */
    private String baseHostUrl;

    @Expose
    @SerializedName("geodata_version")
    private String geodataVersion;

    @Expose
    @SerializedName("dataset")
    private String dataset;

    @Expose
    @SerializedName("default_level_slug")
    private String defaultLevelSlug;

    /**
     * Injects the object context only for proxy instances created by Realm.
     */
    public Info() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getGeodataVersion() {
        return realmGet$geodataVersion();
    }

    public String getDefaultLevelSlug() {
        return realmGet$defaultLevelSlug();
    }

    public String getBaseHostUrl() {
        return realmGet$baseHostUrl();
    }

    public void setBaseHostUrl(String baseHostUrl) {
        realmSet$baseHostUrl(baseHostUrl);
    }

    public String getDataset() {
        return realmGet$dataset();
    }

    public void setVenueCode(String venueCode) {
        realmSet$venueCode(venueCode);
    }

    public String getVenueCode() {
        return realmGet$venueCode();
    }

    @Override
    public String realmGet$venueCode() {
        return venueCode;
    }

    @Override
    public void realmSet$venueCode(String value) {
        this.venueCode = value;
    }

    @Override
    public String realmGet$baseHostUrl() {
        return baseHostUrl;
    }

    @Override
    public void realmSet$baseHostUrl(String value) {
        this.baseHostUrl = value;
    }

    @Override
    public String realmGet$geodataVersion() {
        return geodataVersion;
    }

    @Override
    public void realmSet$geodataVersion(String value) {
        this.geodataVersion = value;
    }

    @Override
    public String realmGet$dataset() {
        return dataset;
    }

    @Override
    public void realmSet$dataset(String value) {
        this.dataset = value;
    }

    @Override
    public String realmGet$defaultLevelSlug() {
        return defaultLevelSlug;
    }

    @Override
    public void realmSet$defaultLevelSlug(String value) {
        this.defaultLevelSlug = value;
    }
}
