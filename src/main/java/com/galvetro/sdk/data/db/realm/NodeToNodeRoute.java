/*
 * Stores one Realm row per drawn route between two nodes, keyed by the pair and holding the path
 * as a flat coordinate list. The accessors and constructor follow the same proxy pattern as the
 * other Realm rows here.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_galvetro_sdk_data_db_realm_NodeToNodeRouteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * The drawn route between two nodes, keyed "A|B". lnglats is one flat list of longitude, latitude
 * pairs from A to B.
 */
public class NodeToNodeRoute extends RealmObject implements com_galvetro_sdk_data_db_realm_NodeToNodeRouteRealmProxyInterface {

    /**
     * The key is ordered, so "A|B" and "B|A" are separate rows. NavigationPath can read such a
     * list with reverse set to walk the pairs from the second node back to the first.
     */
    @PrimaryKey
    private String nodeToNode;

    /**
     * Even length, for example [114.1, 22.3, 114.2, 22.4] holds two points.
     */
    private RealmList<Double> lnglats;

    public NodeToNodeRoute() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$nodeToNode() {
        return nodeToNode;
    }

    @Override
    public void realmSet$nodeToNode(String value) {
        this.nodeToNode = value;
    }

    @Override
    public RealmList<Double> realmGet$lnglats() {
        return lnglats;
    }

    @Override
    public void realmSet$lnglats(RealmList<Double> value) {
        this.lnglats = value;
    }
}
