/*
 * Realm object for a named, categorised section inside a zone, filled by Gson from JSON and also
 * editable through setters. It holds both a Bounding object and a raw wsen list of doubles. The
 * two are stored independently, and nothing here keeps them consistent.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Section extends RealmObject {

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("zone_code")
    @Expose
    private String zoneCode;

    @SerializedName("bounding")
    @Expose
    private Bounding bounding;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("name")
    @Expose
    private Translatable name;

    @SerializedName("wsen")
    @Expose
    private RealmList<Double> wsen;

    /**
     * Leaves wsen null, the same as its default, so getWsen returns null until JSON or setWsen
     * supplies a list.
     */
    public Section() {
        wsen = null;
    }
    
    public Bounding getBounding() {
        return bounding;
    }

    public String getCategory() {
        return category;
    }

    public String getCode() {
        return code;
    }

    public Translatable getName() {
        return name;
    }

    public RealmList<Double> getWsen() {
        return wsen;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    /**
     * Setters only replace the reference and do no validation.
     */
    public void setBounding(Bounding bounding) {
        this.bounding = bounding;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(Translatable name) {
        this.name = name;
    }

    public void setWsen(RealmList<Double> wsen) {
        this.wsen = wsen;
    }

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

}
