// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
// A table is a list of columns (name, type) and a list of rows held in memory.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory table. Row indices are positions in the row list: removing a row shifts the later
 * rows down by one, and their Row objects learn their new index, so bound proxies stay valid.
 * All methods lock the table, and Row locks its table too, so one thread at a time touches it.
 */
public class Table {
    /** Returned by getPrimaryKey when no primary key is set. */
    public static final long NO_PRIMARY_KEY = -2;
    /** Returned by getColumnIndex and findFirstString when nothing matches. */
    public static final long NO_MATCH = -1;

    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    final List<Row> rows = new ArrayList<Row>();
    private long primaryKey = NO_PRIMARY_KEY;

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Appends a column and returns its index. Existing rows get the column's default value. */
    public synchronized long addColumn(ColumnType type, String columnName) {
        if (getColumnIndex(columnName) != NO_MATCH) {
            throw new IllegalArgumentException("Column '" + columnName + "' already exists in " + name);
        }
        columnNames.add(columnName);
        columnTypes.add(type);
        for (Row row : rows) {
            row.values.add(defaultValue(type));
        }
        return columnNames.size() - 1;
    }

    /** Search index: lookups are linear here, so this only checks the column exists. */
    public synchronized void setIndex(long columnIndex) {
        checkColumn(columnIndex);
    }

    public synchronized void setPrimaryKey(String columnName) {
        long index = getColumnIndex(columnName);
        if (index == NO_MATCH) {
            throw new IllegalArgumentException("Field '" + columnName + "' does not exist in " + name);
        }
        primaryKey = index;
    }

    /** Column index of the primary key, or NO_PRIMARY_KEY (-2). */
    public synchronized long getPrimaryKey() {
        return primaryKey;
    }

    /** Column index for this name, or NO_MATCH (-1). */
    public synchronized long getColumnIndex(String columnName) {
        return columnNames.indexOf(columnName);
    }

    public synchronized long getColumnCount() {
        return columnNames.size();
    }

    public synchronized String getColumnName(long columnIndex) {
        checkColumn(columnIndex);
        return columnNames.get((int) columnIndex);
    }

    public synchronized ColumnType getColumnType(long columnIndex) {
        checkColumn(columnIndex);
        return columnTypes.get((int) columnIndex);
    }

    /** Index of the first row whose String column equals value, or NO_MATCH (-1). */
    public synchronized long findFirstString(long columnIndex, String value) {
        checkColumn(columnIndex);
        if (columnTypes.get((int) columnIndex) != ColumnType.STRING) {
            throw new IllegalArgumentException("Column " + columnIndex + " of " + name + " is not a String column");
        }
        for (Row row : rows) {
            if (row.values.get((int) columnIndex).equals(value)) {
                return row.index;
            }
        }
        return NO_MATCH;
    }

    /** The row at this index; the same Row object is returned for as long as the row exists. */
    public synchronized Row getRow(long rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("Row " + rowIndex + " of " + name + ", size " + rows.size());
        }
        return rows.get((int) rowIndex);
    }

    /** Number of rows. */
    public synchronized long size() {
        return rows.size();
    }

    /** Appends a row holding each column's default value and returns its index. */
    public synchronized long addEmptyRow() {
        List<Object> values = new ArrayList<Object>(columnTypes.size());
        for (ColumnType type : columnTypes) {
            values.add(defaultValue(type));
        }
        Row row = new Row(this, values, rows.size());
        rows.add(row);
        return row.index;
    }

    /** Deletes the row at this index. Its Row is detached and later rows move down by one. */
    public synchronized void remove(long rowIndex) {
        Row removed = getRow(rowIndex);
        rows.remove((int) rowIndex);
        removed.index = Row.DETACHED;
        for (int i = (int) rowIndex; i < rows.size(); i++) {
            rows.get(i).index = i;
        }
    }

    /** Deletes all rows; every Row of this table is detached. */
    public synchronized void clear() {
        for (Row row : rows) {
            row.index = Row.DETACHED;
        }
        rows.clear();
    }

    private void checkColumn(long columnIndex) {
        if (columnIndex < 0 || columnIndex >= columnNames.size()) {
            throw new IllegalArgumentException("Column " + columnIndex + " does not exist in " + name);
        }
    }

    private static Object defaultValue(ColumnType type) {
        return type == ColumnType.STRING ? (Object) "" : (Object) Long.valueOf(0L);
    }

    @Override
    public String toString() {
        return "Table " + name + " " + columnNames + " (" + rows.size() + " rows)";
    }
}
