// Stand-in for the interface Realm Java's annotation processor generates for Category: the accessors
// a proxy of the model overrides.
package io.realm;

import com.galvetro.sdk.data.db.realm.ImageInfo;
import com.galvetro.sdk.data.db.realm.Translatable;

public interface com_galvetro_sdk_data_db_realm_CategoryRealmProxyInterface {
    String realmGet$type();
    void realmSet$type(String value);
    String realmGet$geoCategory();
    void realmSet$geoCategory(String value);
    String realmGet$id();
    void realmSet$id(String value);
    ImageInfo realmGet$logo();
    void realmSet$logo(ImageInfo value);
    String realmGet$masterCode();
    void realmSet$masterCode(String value);
    Translatable realmGet$name();
    void realmSet$name(Translatable value);
    String realmGet$slug();
    void realmSet$slug(String value);
}
