// Stand-in for Realm Java's io.realm.RealmQuery: conditions on the stored field values of one
// model class, then an optional sort and limit.
package io.realm;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private Predicate<Map<String, Object>> condition = row -> true;
    private String sortField;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return and(fieldName, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return and(fieldName, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return and(fieldName, Arrays.asList(values)::contains);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return and(fieldName, Arrays.asList(values)::contains);
    }

    /**
     * Ascending, nulls first.
     */
    public RealmQuery<E> sort(String fieldName) {
        Realm.field(clazz, fieldName);
        sortField = fieldName;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        // Realm throws IllegalArgumentException for a limit below 1, but this stub stores any
        // value without checking it.
        this.limit = limit;
        return this;
    }

    public E findFirst() {
        RealmResults<E> found = realm.find(clazz, condition, sortField, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return realm.find(clazz, condition, sortField, limit);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> and(String fieldName, Predicate<Object> test) {
        Realm.field(clazz, fieldName);
        Predicate<Map<String, Object>> before = condition;
        condition = row -> before.test(row) && test.test(row.get(fieldName));
        return this;
    }
}
