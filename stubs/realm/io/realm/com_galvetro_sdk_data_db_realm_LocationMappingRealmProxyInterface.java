// Stand-in for the interface Realm Java's annotation processor generates for LocationMapping: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_LocationMappingRealmProxyInterface {
    RealmList realmGet$matrix();
    void realmSet$matrix(RealmList value);
    RealmList realmGet$boundary1D();
    void realmSet$boundary1D(RealmList value);
    String realmGet$zone();
    void realmSet$zone(String value);
    Integer realmGet$level();
    void realmSet$level(Integer value);
    String realmGet$areaId();
    void realmSet$areaId(String value);
}
