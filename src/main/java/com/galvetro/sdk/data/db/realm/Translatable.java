/*
 * Realm object holding one text in English, Traditional Chinese and Simplified Chinese, read from
 * the JSON keys en, zh_tw and zh_cn and also settable.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class Translatable extends RealmObject {

    @SerializedName("en")
    @Expose
    private String en;

    @SerializedName("zh_tw")
    @Expose
    private String zhTw;

    @SerializedName("zh_cn")
    @Expose
    private String zhCn;

    public Translatable() {
    }

    public String getEn() {
        return en;
    }

    public String getZhCn() {
        return zhCn;
    }

    public String getZhTw() {
        return zhTw;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setZhCn(String zhCn) {
        this.zhCn = zhCn;
    }

    public void setZhTw(String zhTw) {
        this.zhTw = zhTw;
    }

    /**
     * Only the English text is returned. If en is missing it returns null, which string
     * concatenation prints as "null".
     */
    @Override
    public String toString() {
        return en;
    }
}
