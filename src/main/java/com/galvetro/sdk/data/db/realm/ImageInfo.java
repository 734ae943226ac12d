/*
 * Realm model wrapping one image URL, which is also its primary key, so at most one stored
 * ImageInfo exists per URL. The public field is read through realmGet$url, which the Realm proxy
 * overrides for managed objects.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_galvetro_sdk_data_db_realm_ImageInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class ImageInfo extends RealmObject implements com_galvetro_sdk_data_db_realm_ImageInfoRealmProxyInterface {
    @SerializedName("url")
    @PrimaryKey
    public String url;

    public ImageInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$url() {
        return this.url;
    }

    @Override
    public void realmSet$url(String value) {
        this.url = value;
    }
}
