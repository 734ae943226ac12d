/*
 * Realm record of the latest known version and latest_at value for one API call, keyed by a
 * description string. Version and latest_at come from JSON, while the key is set through its
 * setter.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UpdateTracker extends RealmObject {

    @PrimaryKey
    private String apiCallDescription;

    @SerializedName("version")
    @Expose
    private String version;

    /**
     * A primitive long, so it reads 0 when latest_at is absent from the JSON.
     */
    @SerializedName("latest_at")
    @Expose
    private long latestAt;

    public UpdateTracker() {
    }

    public String getApiCallDescription() {
        return apiCallDescription;
    }

    public long getLatestAt() {
        return latestAt;
    }

    public String getVersion() {
        return version;
    }

    public void setApiCallDescription(String apiCallDescription) {
        this.apiCallDescription = apiCallDescription;
    }

    public void setLatestAt(long latestAt) {
        this.latestAt = latestAt;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
