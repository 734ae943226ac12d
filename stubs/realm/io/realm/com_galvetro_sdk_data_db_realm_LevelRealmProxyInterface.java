// Stand-in for the interface Realm Java's annotation processor generates for Level: the accessors
// a proxy of the model overrides.
package io.realm;

import com.galvetro.sdk.data.db.realm.Translatable;

public interface com_galvetro_sdk_data_db_realm_LevelRealmProxyInterface {
    String realmGet$zoneCode();
    void realmSet$zoneCode(String value);
    Integer realmGet$level();
    void realmSet$level(Integer value);
    String realmGet$code();
    void realmSet$code(String value);
    Translatable realmGet$name();
    void realmSet$name(Translatable value);
    Translatable realmGet$shortName();
    void realmSet$shortName(Translatable value);
    String realmGet$fullAddress();
    void realmSet$fullAddress(String value);
}
