package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;

/**
 * One key and value of a TrackingItem's content, e.g. "poi_code" and the POI's code.
 */
public class TrackingContentKeyValue extends RealmObject {

    public String key;

    public String value;

    public TrackingContentKeyValue() {
    }

    public static TrackingContentKeyValue create(String key, String value) {
        TrackingContentKeyValue keyValue = new TrackingContentKeyValue();
        keyValue.key = key;
        keyValue.value = value;
        return keyValue;
    }
}
