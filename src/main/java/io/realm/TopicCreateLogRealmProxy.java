/*
 * Binds a TopicCreateLog object to one row of the "class_TopicCreateLog" table in a Realm. Each
 * getter and setter first checks that the realm is still valid, then finds the column index by
 * class and field name in Realm.columnIndices and reads or writes the bound row directly.
 * initTable creates the four-column table with logId as its indexed primary key, and validateTable
 * checks that an existing table has exactly those columns and types. The JSON helpers fill an
 * object field by field, and copyOrUpdate either overwrites the row whose logId matches or creates
 * a new row, recording each source-to-managed pair in the caller's cache. Equality and hashing
 * identify an object by realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.valredex.hongkongcard.model.TopicCreateLog;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicCreateLogRealmProxy extends TopicCreateLog {

    /**
     * Every accessor needs both realm and row set on the instance; checkIfValid runs before the
     * row is touched, and the column index is looked up by name on each call, so
     * Realm.columnIndices must already hold a "TopicCreateLog" entry.
     */
    @Override
    public String getLogId() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("TopicCreateLog").get("logId").longValue());
    }

    @Override
    public void setLogId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("TopicCreateLog").get("logId").longValue(), value);
    }

    @Override
    public int getSelectedIndex() {
        realm.checkIfValid();
        // The column holds a long, and the cast keeps only its low 32 bits, so a stored value
        // outside int range wraps instead of failing.
        return (int) row.getLong(Realm.columnIndices.get("TopicCreateLog").get("selectedIndex").longValue());
    }

    @Override
    public void setSelectedIndex(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("TopicCreateLog").get("selectedIndex").longValue(), value);
    }

    @Override
    public String getTitle() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("TopicCreateLog").get("title").longValue());
    }

    @Override
    public void setTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("TopicCreateLog").get("title").longValue(), value);
    }

    @Override
    public String getContent() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("TopicCreateLog").get("content").longValue());
    }

    @Override
    public void setContent(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("TopicCreateLog").get("content").longValue(), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // When the table is missing, getTable yields the new empty table that the columns are
        // added to; an existing table is returned as is, with its columns left for validateTable
        // to check.
        if (!transaction.hasTable("class_TopicCreateLog")) {
            Table table = transaction.getTable("class_TopicCreateLog");
            table.addColumn(ColumnType.STRING, "logId");
            table.addColumn(ColumnType.INTEGER, "selectedIndex");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "content");
            // logId is indexed and made the primary key, and copyOrUpdate finds an existing row by
            // looking up this key column.
            table.setIndex(table.getColumnIndex("logId"));
            table.setPrimaryKey("logId");
            return table;
        }
        return transaction.getTable("class_TopicCreateLog");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // A missing table passes silently; only a table that already exists is checked.
        if (!transaction.hasTable("class_TopicCreateLog")) {
            return;
        }
        Table table = transaction.getTable("class_TopicCreateLog");
        // The count must be exactly four, so an extra column fails even when all four expected
        // columns are present.
        if (table.getColumnCount() != 4) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Mapping each name to its type lets the checks below work whatever order the columns are
        // in.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("logId")) {
            throw new IllegalStateException("Missing column 'logId'");
        }
        if (columnTypes.get("logId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'logId'");
        }

        if (!columnTypes.containsKey("selectedIndex")) {
            throw new IllegalStateException("Missing column 'selectedIndex'");
        }
        if (columnTypes.get("selectedIndex") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'selectedIndex'");
        }

        if (!columnTypes.containsKey("title")) {
            throw new IllegalStateException("Missing column 'title'");
        }
        if (columnTypes.get("title") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'title'");
        }

        if (!columnTypes.containsKey("content")) {
            throw new IllegalStateException("Missing column 'content'");
        }
        if (columnTypes.get("content") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'content'");
        }
    }

    /**
     * The names are listed in the same order that initTable adds the columns.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList(new String[]{"logId", "selectedIndex", "title", "content"});
    }

    public static void populateUsingJsonObject(TopicCreateLog obj, JSONObject json) throws JSONException {
        if (obj.realm == null) {}
        // isNull is true for both an absent key and a JSON null, so either one leaves the field
        // unchanged; getInt throws JSONException if selectedIndex cannot be read as an int.
        if (!json.isNull("logId")) {
            obj.setLogId(json.getString("logId"));
        }
        if (!json.isNull("selectedIndex")) {
            obj.setSelectedIndex(json.getInt("selectedIndex"));
        }
        if (!json.isNull("title")) {
            obj.setTitle(json.getString("title"));
        }
        if (!json.isNull("content")) {
            obj.setContent(json.getString("content"));
        }
    }

    public static void populateUsingJsonStream(TopicCreateLog obj, JsonReader reader) throws IOException {
        if (obj.realm == null) {}
        // Reads exactly one object. Unknown names and null values are consumed by skipValue so the
        // reader stays on the next name: for {"title":null,"x":1}, title peeks NULL and is
        // skipped, x is skipped, and no field is set.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("logId") && reader.peek() != JsonToken.NULL) {
                obj.setLogId(reader.nextString());
            } else if (name.equals("selectedIndex") && reader.peek() != JsonToken.NULL) {
                obj.setSelectedIndex(reader.nextInt());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle(reader.nextString());
            } else if (name.equals("content") && reader.peek() != JsonToken.NULL) {
                obj.setContent(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * With update false, this always calls copy and adds a new row. With update true, it finds the
     * first row whose logId equals the object's: if "a" sits at row 3, a proxy is bound to row 3
     * and update overwrites its other fields; if no row matches, findFirstString gives -1 and it
     * falls back to copy. The cache gets the pair on either path.
     */
    public static TopicCreateLog copyOrUpdate(Realm realm, TopicCreateLog object, boolean update, Map<RealmObject,RealmObject> cache) {
        TopicCreateLog realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(TopicCreateLog.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstString(pkColumnIndex, object.getLogId());
            if (rowIndex != -1L) {
                // The proxy is bound by setting realm and row directly, which its accessors
                // require.
                realmObject = new TopicCreateLogRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
                cache.put(object, realmObject);
            } else {
                canUpdate = false;
            }
        }
        return (canUpdate) ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    public static TopicCreateLog copy(Realm realm, TopicCreateLog newObject, boolean update, Map<RealmObject,RealmObject> cache) {
        // createObject adds the row before any field is filled, and the cache entry is made at
        // once. Null strings are stored as empty strings, so a null title is saved as "".
        TopicCreateLog realmObject = realm.createObject(TopicCreateLog.class);
        cache.put(newObject, realmObject);
        realmObject.setLogId(newObject.getLogId() != null ? newObject.getLogId() : "");
        realmObject.setSelectedIndex(newObject.getSelectedIndex());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setContent(newObject.getContent() != null ? newObject.getContent() : "");
        return realmObject;
    }

    /**
     * logId is not written because the row was found by that key and already holds it; the realm
     * and cache arguments are not used here.
     */
    static TopicCreateLog update(Realm realm, TopicCreateLog realmObject, TopicCreateLog newObject, Map<RealmObject,RealmObject> cache) {
        realmObject.setSelectedIndex(newObject.getSelectedIndex());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setContent(newObject.getContent() != null ? newObject.getContent() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object returns fixed text, so the getters and their checkIfValid are never
        // reached.
        if (!isValid()) {
            return "Invalid object";
        }
        // With logId "a", selectedIndex 2, title "t" and content "c", the result is TopicCreateLog
        // = [{logId:a},{selectedIndex:2},{title:t},{content:c}].
        StringBuilder stringBuilder = new StringBuilder("TopicCreateLog = [");
        stringBuilder.append("{logId:");
        stringBuilder.append(getLogId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{selectedIndex:");
        stringBuilder.append(getSelectedIndex());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(getTitle());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{content:");
        stringBuilder.append(getContent());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines realm path, table name and row index in the 17/31 scheme, so proxies bound to the
     * same row hash alike, consistent with equals.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the long index into an int by XOR of its high and low halves; for index 5 the high
        // half is 0 and the term is 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a plain TopicCreateLog holding the same values never
        // equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        TopicCreateLogRealmProxy aTopicCreateLog = (TopicCreateLogRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aTopicCreateLog.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aTopicCreateLog.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The same row index in the same table of the same realm file means equal, whatever the
        // field values.
        if (row.getIndex() != aTopicCreateLog.row.getIndex()) return false;

        return true;
    }

}
