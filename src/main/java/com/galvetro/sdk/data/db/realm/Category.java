/*
 * Realm model for a venue category, filled from server JSON by Gson through the @SerializedName
 * keys and stored with the server _id as its primary key. Every getter routes through a realmGet$
 * accessor, so managed proxies read from the database. The logo is a nested ImageInfo whose url
 * getLogoUrl exposes.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_galvetro_sdk_data_db_realm_CategoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Category extends RealmObject implements com_galvetro_sdk_data_db_realm_CategoryRealmProxyInterface {

    /**
     * As primary key, at most one stored Category exists per _id value.
     */
    @SerializedName("_id")
    @PrimaryKey
    private String id;

    @SerializedName("geoCategory")
    private String geoCategory;

    @SerializedName("name")
    private Translatable name;

    @SerializedName("logo")
    private ImageInfo logo;

    @SerializedName("slug")
    private String slug;

    @SerializedName("master_code")
    private String masterCode;

    private String type;

    public Category() {
        // Injects the Realm object context only when Realm itself created this instance as a
        // proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns null when no logo is attached, instead of throwing; otherwise returns the logo's url
     * read through its accessor.
     */
    public String getLogoUrl() {
        return realmGet$logo() == null ? null : realmGet$logo().realmGet$url();
    }

    public String getSlug() {
        return realmGet$slug();
    }

    public Translatable getName() {
        return realmGet$name();
    }

    public String getId() {
        return realmGet$id();
    }

    public String getMasterCode() {
        return realmGet$masterCode();
    }

    public String getGeoCategory() {
        return realmGet$geoCategory();
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(String value) {
        this.type = value;
    }

    @Override
    public String realmGet$geoCategory() {
        return this.geoCategory;
    }

    @Override
    public void realmSet$geoCategory(String value) {
        this.geoCategory = value;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    @Override
    public ImageInfo realmGet$logo() {
        return this.logo;
    }

    @Override
    public void realmSet$logo(ImageInfo value) {
        this.logo = value;
    }

    @Override
    public String realmGet$masterCode() {
        return this.masterCode;
    }

    @Override
    public void realmSet$masterCode(String value) {
        this.masterCode = value;
    }

    @Override
    public Translatable realmGet$name() {
        return this.name;
    }

    @Override
    public void realmSet$name(Translatable value) {
        this.name = value;
    }

    @Override
    public String realmGet$slug() {
        return this.slug;
    }

    @Override
    public void realmSet$slug(String value) {
        this.slug = value;
    }
}
