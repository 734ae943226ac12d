/*
 * Stores a Realm row of four strings: a node, a section part, and the in and out nodes of the step
 * between them. It implements Realm's proxy interface, whose realmGet$ and realmSet$ methods read
 * and write the plain fields of an unmanaged instance.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;
import io.realm.com_galvetro_sdk_data_db_realm_NodeConveyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * From node, toward sectionPart, the step between inNode and outNode. No primary key: one row per
 * node and section part.
 */
public class NodeConvey extends RealmObject implements com_galvetro_sdk_data_db_realm_NodeConveyRealmProxyInterface {

    private String node;

    private String sectionPart;

    private String inNode;

    private String outNode;

    public NodeConvey() {
        // Only a managed Realm proxy instance gets its object context injected; a plain new
        // NodeConvey skips this.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * On an unmanaged instance these accessors go straight to the fields.
     */
    @Override
    public String realmGet$node() {
        return node;
    }

    @Override
    public void realmSet$node(String value) {
        this.node = value;
    }

    @Override
    public String realmGet$sectionPart() {
        return sectionPart;
    }

    @Override
    public void realmSet$sectionPart(String value) {
        this.sectionPart = value;
    }

    @Override
    public String realmGet$inNode() {
        return inNode;
    }

    @Override
    public void realmSet$inNode(String value) {
        this.inNode = value;
    }

    @Override
    public String realmGet$outNode() {
        return outNode;
    }

    @Override
    public void realmSet$outNode(String value) {
        this.outNode = value;
    }
}
