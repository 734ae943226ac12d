// Stand-in for the interface Realm Java's annotation processor generates for ImageInfo: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_ImageInfoRealmProxyInterface {
    String realmGet$url();
    void realmSet$url(String value);
}
