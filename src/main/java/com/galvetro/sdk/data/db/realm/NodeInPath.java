/*
 * Stores a Realm route node with an id, a section string, a part number and coordinates. It
 * follows the same pattern as the other Realm rows here: the proxy interface's realmGet$ and
 * realmSet$ methods reach the plain fields, and the constructor injects Realm's context only into
 * managed proxy instances.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_galvetro_sdk_data_db_realm_NodeInPathRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * A route node. section has the form "zone|level|part", and routes read the level as an int.
 */
public class NodeInPath extends RealmObject implements com_galvetro_sdk_data_db_realm_NodeInPathRealmProxyInterface {

    /**
     * Primary key, so each node id appears at most once.
     */
    @PrimaryKey
    private String id;

    /**
     * Split on "|", for example "B|2|0" yields zone B and level 2.
     */
    private String section;

    private int part;

    private double latitude;

    private double longitude;

    public NodeInPath() {
        // A plain new instance skips this injection.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    @Override
    public String realmGet$section() {
        return section;
    }

    @Override
    public void realmSet$section(String value) {
        this.section = value;
    }

    @Override
    public int realmGet$part() {
        return part;
    }

    @Override
    public void realmSet$part(int value) {
        this.part = value;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public void realmSet$latitude(double value) {
        this.latitude = value;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public void realmSet$longitude(double value) {
        this.longitude = value;
    }
}
