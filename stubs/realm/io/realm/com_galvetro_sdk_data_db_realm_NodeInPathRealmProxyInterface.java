// Stand-in for the interface Realm Java's annotation processor generates for NodeInPath: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_NodeInPathRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String value);
    String realmGet$section();
    void realmSet$section(String value);
    int realmGet$part();
    void realmSet$part(int value);
    double realmGet$latitude();
    void realmSet$latitude(double value);
    double realmGet$longitude();
    void realmSet$longitude(double value);
}
