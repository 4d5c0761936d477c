// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
// Nothing is written to disk; the data lives as long as the process.
package io.realm;

import android.content.Context;

import com.valredex.hongkongcard.model.TopicCreateLog;
import com.valredex.hongkongcard.model.TopicHistory;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle on the one in-memory store of the process. Every getInstance returns a new handle over
 * the same data; a closed handle throws IllegalStateException on use (checkIfValid), and so do
 * proxies obtained from it. Writes (createObject, clear, copyTo..., createOrUpdate...,
 * RealmResults.remove/clear) must run between beginTransaction and commitTransaction of the same
 * handle; changes are applied at once and there is no rollback.
 *
 * Models with a generated proxy (TopicHistory, TopicCreateLog) live in tables "class_" + simple
 * name, created by the proxies' initTable. Other models (e.g. SearchTerm, SearchHistory) are kept
 * as the objects themselves in a list per class, and queries read them through getters.
 */
public final class Realm {
    /**
     * Column index per model simple name and field name, filled once when the store opens from
     * each proxy's getFieldNames, e.g. columnIndices.get("TopicHistory").get("forumId").
     */
    static final Map<String, Map<String, Long>> columnIndices = new HashMap<String, Map<String, Long>>();

    private static final String PATH = "memory:default.realm";
    private static final ImplicitTransaction store = new ImplicitTransaction();
    private static final Map<Class<?>, List<RealmObject>> plainObjects = new HashMap<Class<?>, List<RealmObject>>();
    private static boolean opened;

    private volatile boolean closed;
    private volatile boolean inTransaction;

    private Realm() {
    }

    /** Opens a handle on the shared store; the Context is not used and may be null. */
    public static Realm getInstance(Context context) {
        synchronized (Realm.class) {
            if (!opened) {
                TopicHistoryRealmProxy.initTable(store);
                TopicHistoryRealmProxy.validateTable(store);
                TopicCreateLogRealmProxy.initTable(store);
                TopicCreateLogRealmProxy.validateTable(store);
                putColumnIndices("TopicHistory", TopicHistoryRealmProxy.getFieldNames());
                putColumnIndices("TopicCreateLog", TopicCreateLogRealmProxy.getFieldNames());
                opened = true;
            }
        }
        return new Realm();
    }

    private static void putColumnIndices(String className, List<String> fieldNames) {
        Table table = store.getTable("class_" + className);
        Map<String, Long> indices = new HashMap<String, Long>();
        for (String field : fieldNames) {
            indices.put(field, table.getColumnIndex(field));
        }
        columnIndices.put(className, indices);
    }

    public void beginTransaction() {
        checkIfValid();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        inTransaction = false;
    }

    public void close() {
        closed = true;
        inTransaction = false;
    }

    /** Identifies the store; all handles share it. */
    public String getPath() {
        return PATH;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<E>(this, clazz);
    }

    /** Deletes every stored object of this class. */
    public void clear(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        Table table = tableOf(clazz);
        if (table != null) {
            table.clear();
            return;
        }
        synchronized (plainObjects) {
            List<RealmObject> list = plainObjects.remove(clazz);
            if (list != null) {
                for (RealmObject object : list) {
                    object.realm = null;
                }
            }
        }
    }

    /** Adds a new object: a new row bound to a proxy, or a new instance of a proxy-less model. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        Table table = tableOf(clazz);
        if (table != null) {
            synchronized (table) {
                return bind(clazz, table.getRow(table.addEmptyRow()));
            }
        }
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        storePlain(object);
        return object;
    }

    /** Stores each object (proxied models are copied into new rows) and returns the stored ones. */
    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        checkInTransaction();
        List<E> stored = new ArrayList<E>();
        for (E object : objects) {
            stored.add(copyOrUpdate(object, false));
        }
        return stored;
    }

    /** Stores the object; for a proxied model, a row with the same primary key is updated. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return copyOrUpdate(object, true);
    }

    /**
     * Finds the row whose primary key equals the JSON's, or creates one, then sets the fields
     * present in the JSON through the proxy. Only proxied models are supported.
     */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        checkInTransaction();
        Table table = tableOf(clazz);
        if (table == null) {
            throw new IllegalArgumentException("No generated proxy for " + clazz.getName());
        }
        try {
            synchronized (table) {
                E object = null;
                long pkColumn = table.getPrimaryKey();
                if (pkColumn >= 0) {
                    String pkName = table.getColumnName(pkColumn);
                    if (!json.isNull(pkName)) {
                        long rowIndex = table.findFirstString(pkColumn, json.getString(pkName));
                        if (rowIndex != Table.NO_MATCH) {
                            object = bind(clazz, table.getRow(rowIndex));
                        }
                    }
                }
                if (object == null) {
                    object = createObject(clazz);
                }
                if (object instanceof TopicHistory) {
                    TopicHistoryRealmProxy.populateUsingJsonObject((TopicHistory) object, json);
                } else if (object instanceof TopicCreateLog) {
                    TopicCreateLogRealmProxy.populateUsingJsonObject((TopicCreateLog) object, json);
                }
                return object;
            }
        } catch (JSONException e) {
            throw new RuntimeException("Could not map JSON to " + clazz.getSimpleName(), e);
        }
    }

    /** Throws IllegalStateException once this handle is closed. Called by the proxies. */
    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    /** The table of a proxied model. Called by the proxies. */
    Table getTable(Class<? extends RealmObject> clazz) {
        return store.getTable(tableName(clazz));
    }

    // ---- used by RealmQuery and RealmResults ----

    void checkInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The table of a proxied model, or null when the model has no proxy. */
    Table tableOf(Class<?> clazz) {
        String name = tableName(clazz);
        return store.hasTable(name) ? store.getTable(name) : null;
    }

    /** A new proxy of this model bound to this handle and the given row. */
    <E extends RealmObject> E bind(Class<E> clazz, Row row) {
        RealmObject proxy;
        if (clazz == TopicHistory.class) {
            proxy = new TopicHistoryRealmProxy();
        } else if (clazz == TopicCreateLog.class) {
            proxy = new TopicCreateLogRealmProxy();
        } else {
            throw new IllegalArgumentException("No generated proxy for " + clazz.getName());
        }
        proxy.realm = this;
        proxy.row = row;
        return clazz.cast(proxy);
    }

    /** Snapshot of the stored objects of a proxy-less model. */
    List<RealmObject> plainSnapshot(Class<?> clazz) {
        synchronized (plainObjects) {
            List<RealmObject> list = plainObjects.get(clazz);
            return list == null ? new ArrayList<RealmObject>() : new ArrayList<RealmObject>(list);
        }
    }

    /** Deletes one stored object: its row, or the object itself for a proxy-less model. */
    void delete(RealmObject object) {
        if (object.row != null) {
            Table table = object.row.getTable();
            synchronized (table) {
                if (object.row.isAttached()) {
                    table.remove(object.row.getIndex());
                }
            }
            return;
        }
        synchronized (plainObjects) {
            List<RealmObject> list = plainObjects.get(object.getClass());
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == object) {
                        list.remove(i);
                        break;
                    }
                }
            }
            object.realm = null;
        }
    }

    private static String tableName(Class<?> clazz) {
        return "class_" + clazz.getSimpleName();
    }

    private void storePlain(RealmObject object) {
        synchronized (plainObjects) {
            List<RealmObject> list = plainObjects.get(object.getClass());
            if (list == null) {
                list = new ArrayList<RealmObject>();
                plainObjects.put(object.getClass(), list);
            }
            for (RealmObject stored : list) {
                if (stored == object) {
                    return;
                }
            }
            list.add(object);
            object.realm = this;
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOrUpdate(E object, boolean update) {
        if (object.row != null && object.row.isAttached()) {
            return object; // already stored
        }
        Map<RealmObject, RealmObject> cache = new HashMap<RealmObject, RealmObject>();
        if (object instanceof TopicHistory) {
            Table table = getTable(TopicHistory.class);
            synchronized (table) {
                return (E) TopicHistoryRealmProxy.copyOrUpdate(this, (TopicHistory) object, update, cache);
            }
        }
        if (object instanceof TopicCreateLog) {
            Table table = getTable(TopicCreateLog.class);
            synchronized (table) {
                return (E) TopicCreateLogRealmProxy.copyOrUpdate(this, (TopicCreateLog) object, update, cache);
            }
        }
        storePlain(object);
        return object;
    }
}
