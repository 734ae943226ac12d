// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy. The in-memory store makes no
// proxy classes, so no model object is ever one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
