/*
 * Realm-stored tracking event: its times, its event type and a list of key/value content entries.
 * TrackingContentSerializer, not Gson's default list form, handles the content in JSON.
 */
package com.galvetro.sdk.data.db.realm;

import com.galvetro.sdk.data.TrackingContentSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TrackingItem extends RealmObject {

    /**
     * Primary key, so two events with the same tracked_time value cannot exist as separate rows.
     */
    @PrimaryKey
    @SerializedName("tracked_time")
    @Expose
    public long timestampMsec;

    @SerializedName("tracked_at")
    @Expose
    public long timestamp;

    @SerializedName("event_type")
    @Expose
    public String event;

    @JsonAdapter(TrackingContentSerializer.class)
    @SerializedName("content")
    @Expose
    public RealmList<TrackingContentKeyValue> content;

    /**
     * Starts content as an empty list, so entries can be added without a null check.
     */
    public TrackingItem() {
        content = new RealmList<>();
    }
}
