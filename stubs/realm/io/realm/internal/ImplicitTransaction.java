// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
// Here it is the store itself: the set of named tables shared by the whole process.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Named tables of the in-memory store. The proxies' initTable and validateTable receive it;
 * tables are named "class_" plus the model's simple name.
 */
public class ImplicitTransaction {
    private final Map<String, Table> tables = new HashMap<String, Table>();

    public ImplicitTransaction() {
    }

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** Returns the table with this name, creating an empty one (no columns) when absent. */
    public synchronized Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name);
            tables.put(name, table);
        }
        return table;
    }
}
