/*
 * Realm model for a venue notification. It holds a translated title and message, a level, a
 * position given as coordinates and an anchor, an event type, a related occupant and a show time
 * kept as a string. None of the fields carry Gson annotations. Each public getter and setter
 * forwards to its realmGet$/realmSet$ accessor, which the Realm proxy overrides on a managed
 * object so reads and writes reach the database. Setters on a managed object must therefore run
 * inside a Realm write transaction.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_galvetro_sdk_data_db_realm_NotificationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Notification extends RealmObject implements com_galvetro_sdk_data_db_realm_NotificationRealmProxyInterface {

    private Translatable message;
    /**
     * Coordinates and anchor are flat lists of doubles rather than point objects, and nothing here
     * checks their length.
     */
    private RealmList<Double> coordinates;
    private RealmList<Double> anchor;
    /**
     * Boxed Integer: null when no level is set.
     */
    private Integer level;
    /**
     * Kept as a raw string; nothing here parses or validates it as a time.
     */
    private String showNotificationTime;
    private Translatable title;
    private String eventType;
    private String relatedOccupant;

    public Notification() {
        // Only Realm-created proxies carry an object context to inject; plain instances skip this.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmList<Double> getAnchor() {
        return realmGet$anchor();
    }

    public RealmList<Double> getCoordinates() {
        return realmGet$coordinates();
    }

    public String getEventType() {
        return realmGet$eventType();
    }

    public Integer getLevel() {
        return realmGet$level();
    }

    public Translatable getMessage() {
        return realmGet$message();
    }

    public String getRelatedOccupant() {
        return realmGet$relatedOccupant();
    }

    public String getShowNotificationTime() {
        return realmGet$showNotificationTime();
    }

    public Translatable getTitle() {
        return realmGet$title();
    }

    /**
     * Replaces the whole list reference rather than editing the existing list.
     */
    public void setAnchor(RealmList<Double> anchor) {
        realmSet$anchor(anchor);
    }

    public void setCoordinates(RealmList<Double> coordinates) {
        realmSet$coordinates(coordinates);
    }

    public void setEventType(String eventType) {
        realmSet$eventType(eventType);
    }

    public void setLevel(Integer level) {
        realmSet$level(level);
    }

    public void setMessage(Translatable message) {
        realmSet$message(message);
    }

    public void setRelatedOccupant(String relatedOccupant) {
        realmSet$relatedOccupant(relatedOccupant);
    }

    public void setShowNotificationTime(String showNotificationTime) {
        realmSet$showNotificationTime(showNotificationTime);

    }

    public void setTitle(Translatable title) {
        realmSet$title(title);
    }

    @Override
    public RealmList realmGet$anchor() {
        return anchor;
    }

    @Override
    public void realmSet$anchor(RealmList value) {
        this.anchor = value;
    }

    @Override
    public RealmList realmGet$coordinates() {
        return coordinates;
    }

    @Override
    public void realmSet$coordinates(RealmList value) {
        this.coordinates = value;
    }

    @Override
    public String realmGet$eventType() {
        return eventType;
    }

    @Override
    public void realmSet$eventType(String value) {
        this.eventType = value;
    }

    @Override
    public Integer realmGet$level() {
        return level;
    }

    @Override
    public void realmSet$level(Integer value) {
        this.level = value;
    }

    @Override
    public Translatable realmGet$message() {
        return message;
    }

    @Override
    public void realmSet$message(Translatable value) {
        this.message = value;
    }

    @Override
    public String realmGet$relatedOccupant() {
        return relatedOccupant;
    }

    @Override
    public void realmSet$relatedOccupant(String value) {
        this.relatedOccupant = value;
    }

    @Override
    public String realmGet$showNotificationTime() {
        return showNotificationTime;
    }

    @Override
    public void realmSet$showNotificationTime(String value) {
        this.showNotificationTime = value;
    }

    @Override
    public Translatable realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(Translatable value) {
        this.title = value;
    }
}
