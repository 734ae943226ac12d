// Stand-in for Realm Java's io.realm.RealmObject. It has no instance fields, so Gson sees only
// the model's own fields. Which row an object was read from is kept by Realm.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.deleteManaged(this);
    }
}
