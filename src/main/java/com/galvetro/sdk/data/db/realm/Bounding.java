/*
 * Realm-persisted bounding shape made of a type string and a flat list of doubles. The public
 * getters and setters go through the realmGet$/realmSet$ accessors. On a managed object the
 * Realm-generated proxy overrides those accessors, so reads and writes reach the database rather
 * than the plain fields.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_galvetro_sdk_data_db_realm_BoundingRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Bounding extends RealmObject implements com_galvetro_sdk_data_db_realm_BoundingRealmProxyInterface {
    public Bounding() {
        // Only proxy instances created by Realm carry an object context to inject; a plain new
        // Bounding() skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmList<Double> getCoordinates() {
        return realmGet$coordinates();
    }

    public String getType() {
        return realmGet$type();
    }

    public void setCoordinates(RealmList<Double> coordinates) {
        realmSet$coordinates(coordinates);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    private String type;
    private RealmList<Double> coordinates;

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(String value) {
        this.type = value;
    }

    @Override
    public RealmList realmGet$coordinates() {
        return coordinates;
    }

    @Override
    public void realmSet$coordinates(RealmList value) {
        this.coordinates = value;
    }
}
