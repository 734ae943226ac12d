// Stand-in for Realm Java's io.realm.RealmList: a plain list. Realm.insertOrUpdate stores its
// values, and its objects as rows of their own classes.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
