// Stand-in for the interface Realm Java's annotation processor generates for Bounding: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_BoundingRealmProxyInterface {
    String realmGet$type();
    void realmSet$type(String value);
    RealmList realmGet$coordinates();
    void realmSet$coordinates(RealmList value);
}
