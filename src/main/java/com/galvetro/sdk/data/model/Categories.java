/*
 * Models the Gson model of the categories reply. latestAt is a boxed Long, so it is null when the
 * field is absent. data is null when the server sends only latest_at.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Category;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Categories reply: amenity and occupant categories, or only latest_at when the stored ones are
 * still current.
 */
public class Categories {
    @SerializedName("latest_at")
    private Long latestAt;

    @SerializedName("data")
    private Data data;

    public Long getLatestAt() {
        return latestAt;
    }

    public Data getData() {
        return data;
    }

    /**
     * Either list is null when its key is missing from the reply, so a caller must check both.
     */
    public static class Data {
        @SerializedName("amenity_categories")
        private List<Category> amenityCategories;

        @SerializedName("occupant_categories")
        private List<Category> occupantCategories;

        public List<Category> getAmenityCategories() {
            return amenityCategories;
        }

        public List<Category> getOccupantCategories() {
            return occupantCategories;
        }
    }
}
