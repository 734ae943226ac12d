/*
 * Realm model for one level of a venue: zone code, numeric level, code, translated name and short
 * name, and an address. Every field is @Expose with an explicit JSON key; Gson maps the snake_case
 * keys, while fullAddress keeps its camelCase key. There are no public setters, so values arrive
 * through Gson or the Realm proxy accessors. Each getter forwards to its realmGet$ accessor so
 * that managed objects read stored values.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.com_galvetro_sdk_data_db_realm_LevelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Level extends RealmObject implements com_galvetro_sdk_data_db_realm_LevelRealmProxyInterface {
    public Level() {
        // Only Realm-created proxies have an object context to inject.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getZoneCode() {
        return realmGet$zoneCode();
    }

    /**
     * Boxed Integer, so a level missing from the JSON stays null, and unboxing it to int would
     * throw.
     */
    public Integer getLevel() {
        return realmGet$level();
    }

    public String getCode() {
        return realmGet$code();
    }

    public Translatable getName() {
        return realmGet$name();
    }

    public Translatable getShortName() {
        return realmGet$shortName();
    }

    public String getFullAddress() {
        return realmGet$fullAddress();
    }

    @Expose
    @SerializedName("zone_code")
    private String zoneCode;

    @Expose
    @SerializedName("level")
    @Index
    private Integer level;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("name")
    private Translatable name;

    @Expose
    @SerializedName("short_name")
    private Translatable shortName;

    @Expose
    @SerializedName("fullAddress")
    private String fullAddress;



    @Override
    public String realmGet$zoneCode() {
        return zoneCode;
    }

    @Override
    public void realmSet$zoneCode(String value) {
        this.zoneCode = value;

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
    public String realmGet$code() {
        return code;
    }

    @Override
    public void realmSet$code(String value) {
        this.code = value;

    }

    @Override
    public Translatable realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(Translatable value) {
        this.name = value;

    }

    @Override
    public Translatable realmGet$shortName() {
        return shortName;
    }

    @Override
    public void realmSet$shortName(Translatable value) {
        this.shortName = value;

    }

    @Override
    public String realmGet$fullAddress() {
        return fullAddress;
    }

    @Override
    public void realmSet$fullAddress(String value) {
        this.fullAddress = value;

    }
}
