// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
// A row keeps its values in memory; proxies read and write their fields through it.
package io.realm.internal;

import java.util.List;

/**
 * One row of an in-memory {@link Table}. A deleted row is detached: reading or writing it
 * throws IllegalStateException, as does reading a column of the wrong type.
 */
public class Row {
    static final long DETACHED = -1;

    private final Table table;
    final List<Object> values;
    /** Current position in the table, kept up to date by Table; DETACHED once deleted. */
    long index;

    Row(Table table, List<Object> values, long index) {
        this.table = table;
        this.values = values;
        this.index = index;
    }

    public Table getTable() {
        return table;
    }

    /** Current index of this row in its table, or -1 once the row has been deleted. */
    public long getIndex() {
        synchronized (table) {
            return index;
        }
    }

    /** False once the row has been deleted from its table. */
    public boolean isAttached() {
        synchronized (table) {
            return index != DETACHED;
        }
    }

    public String getString(long columnIndex) {
        synchronized (table) {
            check(columnIndex, ColumnType.STRING);
            return (String) values.get((int) columnIndex);
        }
    }

    /** Null is refused: String columns here are not nullable (the proxies store "" instead). */
    public void setString(long columnIndex, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Null String is not allowed in column "
                    + columnIndex + " of " + table.getName());
        }
        synchronized (table) {
            check(columnIndex, ColumnType.STRING);
            values.set((int) columnIndex, value);
        }
    }

    public long getLong(long columnIndex) {
        synchronized (table) {
            check(columnIndex, ColumnType.INTEGER);
            return (Long) values.get((int) columnIndex);
        }
    }

    public void setLong(long columnIndex, long value) {
        synchronized (table) {
            check(columnIndex, ColumnType.INTEGER);
            values.set((int) columnIndex, Long.valueOf(value));
        }
    }

    private void check(long columnIndex, ColumnType type) {
        if (index == DETACHED) {
            throw new IllegalStateException("Row of " + table.getName() + " was deleted");
        }
        if (table.getColumnType(columnIndex) != type) {
            throw new IllegalStateException("Column " + columnIndex + " of " + table.getName()
                    + " is not " + type);
        }
    }
}
