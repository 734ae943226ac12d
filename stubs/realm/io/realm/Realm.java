// Stand-in for Realm Java's io.realm.Realm, whose native library loads only on Android. An
// in-memory store per configuration (directory + name). A row keeps an object's field values,
// read by reflection; a linked object, and each object in a RealmList, is stored as a row of its
// own class and linked by row id. A write transaction works on copies of the tables it changes,
// which commit swaps in and cancel drops: the writing thread reads its own changes, other threads
// read committed data, and a second writer waits for the first. Reads return new objects built
// from the rows.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class Realm implements Closeable {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    // Object read from a store -> where it came from, for deleteFromRealm.
    private static final Map<RealmObject, Row> MANAGED = Collections.synchronizedMap(new WeakHashMap<>());
    private static Context context;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Realm.context = context;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getInstance");
        }
        // Each call wraps the shared store in a new instance. The SDK instead hands back the same
        // cached instance on a thread and counts each getInstance against close.
        return new Realm(STORES.computeIfAbsent(configuration.path, path -> new Store()));
    }

    /**
     * Nothing ties this instance, or the objects it reads, to the thread that opened it. The SDK
     * throws an IllegalStateException on access from another thread.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (store.writer == Thread.currentThread()) {
            throw new IllegalStateException("This thread is already in a write transaction");
        }
        store.lock.acquireUninterruptibly();
        store.working = new HashMap<>(store.committed);
        store.copied = new HashSet<>();
        store.owner = this;
        store.writer = Thread.currentThread();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.committed = store.working;
        endTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        endTransaction();
    }

    /**
     * A transaction this instance began and left open is cancelled.
     */
    @Override
    public void close() {
        if (store.owner == this) {
            endTransaction();
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        store.copied.add(clazz);
        store.working.put(clazz, new Table());
    }

    /**
     * An object whose class has a @PrimaryKey replaces the stored one with an equal key.
     */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        put(object);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        for (RealmObject object : objects) {
            put(object);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        // Any object is copied here, read from a Realm or not. The SDK throws an
        // IllegalArgumentException for an object that is not managed.
        return (E) copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    <E extends RealmObject> RealmResults<E> find(Class<E> clazz, Predicate<Map<String, Object>> condition, String sortField, long limit) {
        Map<Class<?>, Table> tables = store.writer == Thread.currentThread() ? store.working : store.committed;
        Table table = tables.get(clazz);
        List<Map.Entry<Long, Map<String, Object>>> found = new ArrayList<>();
        if (table != null) {
            for (Map.Entry<Long, Map<String, Object>> entry : table.rows.entrySet()) {
                if (condition.test(entry.getValue())) {
                    found.add(entry);
                }
            }
        }
        if (sortField != null) {
            found.sort((a, b) -> compare(a.getValue().get(sortField), b.getValue().get(sortField)));
        }
        if (limit >= 0 && found.size() > limit) {
            found = found.subList(0, (int) limit);
        }
        List<E> objects = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> entry : found) {
            // Objects come back holding the values as read and stay unchanged after a later
            // commit. The SDK's managed objects show later committed changes once the Realm
            // refreshes.
            objects.add(read(clazz, entry.getKey(), entry.getValue(), tables));
        }
        return new RealmResults<>(objects);
    }

    static void deleteManaged(RealmObject object) {
        Row row = MANAGED.get(object);
        if (row == null) {
            // For an object that is not managed, the SDK throws an IllegalArgumentException, not
            // an IllegalStateException.
            throw new IllegalStateException("Only objects read from a Realm can be deleted from it");
        }
        row.realm.checkInTransaction();
        Table table = row.realm.writable(row.clazz);
        Map<String, Object> values = table.rows.remove(row.id);
        Field key = primaryKey(row.clazz);
        if (values != null && key != null) {
            table.keys.remove(values.get(key.getName()));
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + clazz.getName());
    }

    private void checkInTransaction() {
        if (store.writer != Thread.currentThread()) {
            throw new IllegalStateException("Not in a write transaction on this thread");
        }
    }

    private void endTransaction() {
        store.writer = null;
        store.owner = null;
        store.working = null;
        store.copied = null;
        store.lock.release();
    }

    private Table writable(Class<?> clazz) {
        Table table = store.working.get(clazz);
        if (store.copied.add(clazz)) {
            table = table == null ? new Table() : table.copy();
            store.working.put(clazz, table);
        }
        return table;
    }

    private long put(RealmObject object) {
        Class<?> clazz = object.getClass();
        Map<String, Object> values = new HashMap<>();
        for (Field field : fields(clazz)) {
            values.put(field.getName(), toStored(get(field, object)));
        }
        Table table = writable(clazz);
        Field key = primaryKey(clazz);
        Long id = key == null ? null : table.keys.get(values.get(key.getName()));
        if (id == null) {
            id = store.nextId.incrementAndGet();
        }
        table.rows.put(id, values);
        if (key != null) {
            table.keys.put(values.get(key.getName()), id);
        }
        return id;
    }

    private Object toStored(Object value) {
        if (value instanceof RealmObject) {
            return new Link(value.getClass(), put((RealmObject) value));
        }
        if (value instanceof RealmList) {
            List<Object> stored = new ArrayList<>();
            for (Object item : (RealmList<?>) value) {
                stored.add(toStored(item));
            }
            return stored;
        }
        return value;
    }

    private <E> E read(Class<E> clazz, long id, Map<String, Object> values, Map<Class<?>, Table> tables) {
        E object = newInstance(clazz);
        for (Field field : fields(clazz)) {
            set(field, object, fromStored(values.get(field.getName()), tables));
        }
        MANAGED.put((RealmObject) object, new Row(this, clazz, id));
        return object;
    }

    // A link to a deleted row reads as null, and is left out of a list.
    private Object fromStored(Object value, Map<Class<?>, Table> tables) {
        if (value instanceof Link) {
            Link link = (Link) value;
            Table table = tables.get(link.clazz);
            Map<String, Object> values = table == null ? null : table.rows.get(link.id);
            return values == null ? null : read(link.clazz, link.id, values, tables);
        }
        if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (List<?>) value) {
                Object read = fromStored(item, tables);
                if (read != null || !(item instanceof Link)) {
                    list.add(read);
                }
            }
            return list;
        }
        return value;
    }

    private static Object copy(Object value) {
        if (value instanceof RealmObject) {
            Object copy = newInstance(value.getClass());
            for (Field field : fields(value.getClass())) {
                set(field, copy, copy(get(field, value)));
            }
            return copy;
        }
        if (value instanceof RealmList) {
            RealmList<Object> copy = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        return value;
    }

    // Nulls first.
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    // Instance fields of the model class and its superclasses below RealmObject.
    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    // Fields marked @Ignore are stored here too, while the SDK leaves them out of
                    // the schema.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Store {
        final Semaphore lock = new Semaphore(1);
        final AtomicLong nextId = new AtomicLong();
        volatile Map<Class<?>, Table> committed = new HashMap<>();
        volatile Thread writer;
        volatile Realm owner;
        // Touched only by the writer thread.
        Map<Class<?>, Table> working;
        Set<Class<?>> copied;
    }

    // Rows by id in insertion order; ids by primary key value when the class has one.
    private static class Table {
        final LinkedHashMap<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        final Map<Object, Long> keys = new HashMap<>();

        Table copy() {
            Table table = new Table();
            table.rows.putAll(rows);
            table.keys.putAll(keys);
            return table;
        }
    }

    private static class Link {
        final Class<?> clazz;
        final long id;

        Link(Class<?> clazz, long id) {
            this.clazz = clazz;
            this.id = id;
        }
    }

    private static class Row {
        final Realm realm;
        final Class<?> clazz;
        final long id;

        Row(Realm realm, Class<?> clazz, long id) {
            this.realm = realm;
            this.clazz = clazz;
            this.id = id;
        }
    }
}
