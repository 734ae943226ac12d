// Stand-in for the interface Realm Java's annotation processor generates for NodeConvey: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_NodeConveyRealmProxyInterface {
    String realmGet$node();
    void realmSet$node(String value);
    String realmGet$sectionPart();
    void realmSet$sectionPart(String value);
    String realmGet$inNode();
    void realmSet$inNode(String value);
    String realmGet$outNode();
    void realmSet$outNode(String value);
}
