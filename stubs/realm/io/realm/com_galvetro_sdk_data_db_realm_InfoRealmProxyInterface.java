// Stand-in for the interface Realm Java's annotation processor generates for Info: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_InfoRealmProxyInterface {
    String realmGet$venueCode();
    void realmSet$venueCode(String value);
    String realmGet$baseHostUrl();
    void realmSet$baseHostUrl(String value);
    String realmGet$geodataVersion();
    void realmSet$geodataVersion(String value);
    String realmGet$dataset();
    void realmSet$dataset(String value);
    String realmGet$defaultLevelSlug();
    void realmSet$defaultLevelSlug(String value);
}
