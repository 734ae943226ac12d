package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One row per key, e.g. GET_GEO_JSON with the name of the stored GeoJSON file as its value.
 */
public class KeyValueTracker extends RealmObject {

    @PrimaryKey
    private String key;

    private String value;

    public KeyValueTracker() {
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
