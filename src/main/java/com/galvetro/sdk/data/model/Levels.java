package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Level;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Levels reply: the full list, or only latest_at when the stored levels are still current.
 */
public class Levels {
    @SerializedName("latest_at")
    private Long latestAt;

    @SerializedName("data")
    private List<Level> levels;

    public Long getLatestAt() {
        return latestAt;
    }

    public List<Level> getLevels() {
        return levels;
    }
}
