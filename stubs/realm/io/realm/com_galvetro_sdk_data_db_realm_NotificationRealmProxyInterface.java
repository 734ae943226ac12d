// Stand-in for the interface Realm Java's annotation processor generates for Notification: the accessors
// a proxy of the model overrides.
package io.realm;

import com.galvetro.sdk.data.db.realm.Translatable;

public interface com_galvetro_sdk_data_db_realm_NotificationRealmProxyInterface {
    RealmList realmGet$anchor();
    void realmSet$anchor(RealmList value);
    RealmList realmGet$coordinates();
    void realmSet$coordinates(RealmList value);
    String realmGet$eventType();
    void realmSet$eventType(String value);
    Integer realmGet$level();
    void realmSet$level(Integer value);
    Translatable realmGet$message();
    void realmSet$message(Translatable value);
    String realmGet$relatedOccupant();
    void realmSet$relatedOccupant(String value);
    String realmGet$showNotificationTime();
    void realmSet$showNotificationTime(String value);
    Translatable realmGet$title();
    void realmSet$title(Translatable value);
}
