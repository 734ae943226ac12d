// Stand-in for the interface Realm Java's annotation processor generates for NodeToNodeRoute: the accessors
// a proxy of the model overrides.
package io.realm;

public interface com_galvetro_sdk_data_db_realm_NodeToNodeRouteRealmProxyInterface {
    String realmGet$nodeToNode();
    void realmSet$nodeToNode(String value);
    RealmList<Double> realmGet$lnglats();
    void realmSet$lnglats(RealmList<Double> value);
}
