/*
 * A Gson serializer that turns a list of key/value rows into one JSON object, for example
 * [("poi_code", "A1")] into {"poi_code":"A1"}. An empty list gives {}.
 */
package com.galvetro.sdk.data;

import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Writes a TrackingItem's content list as one JSON object of its keys and values.
 */
public class TrackingContentSerializer implements JsonSerializer<List<TrackingContentKeyValue>> {
    @Override
    public JsonElement serialize(List<TrackingContentKeyValue> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject content = new JsonObject();
        // JsonObject.addProperty replaces an existing key, so with duplicate keys the later value
        // wins; a null value is written as JSON null.
        for (TrackingContentKeyValue keyValue : src) {
            content.addProperty(keyValue.key, keyValue.value);
        }
        return content;
    }
}
