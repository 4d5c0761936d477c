/*
 * Maps a TopicHistory object onto one row of the "class_TopicHistory" table, with forumId as its
 * indexed primary key and three integer columns for the last read timestamp, page and post.
 * Accessors check that the realm is valid and then resolve the column by name through
 * Realm.columnIndices on every call. The table is created by initTable and checked by
 * validateTable. JSON input, either a parsed object or a stream, is applied through the setters.
 * copyOrUpdate decides between refreshing the row that has the same forumId and inserting a new
 * one. Identity for equals and hashCode is the realm path, table name and row index, not the
 * stored values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.valredex.hongkongcard.model.TopicHistory;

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

public class TopicHistoryRealmProxy extends TopicHistory {

    /**
     * Callers must have set realm and row before using any accessor; the lookup goes through the
     * "TopicHistory" entry of Realm.columnIndices each time.
     */
    @Override
    public String getForumId() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("TopicHistory").get("forumId").longValue());
    }

    @Override
    public void setForumId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("TopicHistory").get("forumId").longValue(), value);
    }

    @Override
    public long getLastReadTimestamp() {
        realm.checkIfValid();
        // The timestamp is read as a full long with no cast, unlike the page and post columns
        // below.
        return row.getLong(Realm.columnIndices.get("TopicHistory").get("lastReadTimestamp").longValue());
    }

    @Override
    public void setLastReadTimestamp(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("TopicHistory").get("lastReadTimestamp").longValue(), value);
    }

    @Override
    public int getLastReadPage() {
        realm.checkIfValid();
        // Page and post id are stored as longs but cut to int on read; a value above
        // Integer.MAX_VALUE comes back wrapped.
        return (int) row.getLong(Realm.columnIndices.get("TopicHistory").get("lastReadPage").longValue());
    }

    @Override
    public void setLastReadPage(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("TopicHistory").get("lastReadPage").longValue(), value);
    }

    @Override
    public int getLastReadPostId() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("TopicHistory").get("lastReadPostId").longValue());
    }

    @Override
    public void setLastReadPostId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("TopicHistory").get("lastReadPostId").longValue(), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Columns are added only when the table is first made here; a table that already exists is
        // returned without changes.
        if (!transaction.hasTable("class_TopicHistory")) {
            Table table = transaction.getTable("class_TopicHistory");
            table.addColumn(ColumnType.STRING, "forumId");
            table.addColumn(ColumnType.INTEGER, "lastReadTimestamp");
            table.addColumn(ColumnType.INTEGER, "lastReadPage");
            table.addColumn(ColumnType.INTEGER, "lastReadPostId");
            // forumId gets an index and becomes the primary key that copyOrUpdate searches.
            table.setIndex(table.getColumnIndex("forumId"));
            table.setPrimaryKey("forumId");
            return table;
        }
        return transaction.getTable("class_TopicHistory");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // Returns without error when the table does not exist yet.
        if (!transaction.hasTable("class_TopicHistory")) {
            return;
        }
        Table table = transaction.getTable("class_TopicHistory");
        // Anything other than exactly four columns is rejected before names and types are
        // compared.
        if (table.getColumnCount() != 4) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Collects name-to-type pairs so each expected column can be checked by name, whatever its
        // position.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("forumId")) {
            throw new IllegalStateException("Missing column 'forumId'");
        }
        if (columnTypes.get("forumId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'forumId'");
        }

        // All three numeric fields share the INTEGER column type; the message names the Java type
        // each one uses.
        if (!columnTypes.containsKey("lastReadTimestamp")) {
            throw new IllegalStateException("Missing column 'lastReadTimestamp'");
        }
        if (columnTypes.get("lastReadTimestamp") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'long' for column 'lastReadTimestamp'");
        }

        if (!columnTypes.containsKey("lastReadPage")) {
            throw new IllegalStateException("Missing column 'lastReadPage'");
        }
        if (columnTypes.get("lastReadPage") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'lastReadPage'");
        }

        if (!columnTypes.containsKey("lastReadPostId")) {
            throw new IllegalStateException("Missing column 'lastReadPostId'");
        }
        if (columnTypes.get("lastReadPostId") != ColumnType.INTEGER) {
            throw new IllegalStateException("Invalid type 'int' for column 'lastReadPostId'");
        }
    }

    /**
     * Listed in the same order as the columns in initTable.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList(new String[]{"forumId", "lastReadTimestamp", "lastReadPage", "lastReadPostId"});
    }

    public static void populateUsingJsonObject(TopicHistory obj, JSONObject json) throws JSONException {
        if (obj.realm == null) {}
        // A key that is absent or null is skipped, keeping the current value; getLong or getInt
        // throws JSONException when a value cannot be read as a number.
        if (!json.isNull("forumId")) {
            obj.setForumId(json.getString("forumId"));
        }
        if (!json.isNull("lastReadTimestamp")) {
            obj.setLastReadTimestamp(json.getLong("lastReadTimestamp"));
        }
        if (!json.isNull("lastReadPage")) {
            obj.setLastReadPage(json.getInt("lastReadPage"));
        }
        if (!json.isNull("lastReadPostId")) {
            obj.setLastReadPostId(json.getInt("lastReadPostId"));
        }
    }

    public static void populateUsingJsonStream(TopicHistory obj, JsonReader reader) throws IOException {
        if (obj.realm == null) {}
        // Consumes one JSON object. Each recognised name with a non-null value calls its setter,
        // and everything else goes through skipValue, which keeps the reader in step:
        // {"lastReadPage":4,"extra":[1,2]} sets the page to 4 and skips the array.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("forumId") && reader.peek() != JsonToken.NULL) {
                obj.setForumId(reader.nextString());
            } else if (name.equals("lastReadTimestamp") && reader.peek() != JsonToken.NULL) {
                obj.setLastReadTimestamp(reader.nextLong());
            } else if (name.equals("lastReadPage") && reader.peek() != JsonToken.NULL) {
                obj.setLastReadPage(reader.nextInt());
            } else if (name.equals("lastReadPostId") && reader.peek() != JsonToken.NULL) {
                obj.setLastReadPostId(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * When update is true and a row has the same forumId, a proxy bound to that row is cached and
     * passed to update; when nothing matches, findFirstString returns -1 and the call falls
     * through to copy. When update is false, copy always inserts a new row.
     */
    public static TopicHistory copyOrUpdate(Realm realm, TopicHistory object, boolean update, Map<RealmObject,RealmObject> cache) {
        TopicHistory realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(TopicHistory.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstString(pkColumnIndex, object.getForumId());
            if (rowIndex != -1L) {
                // Setting realm and row binds the new proxy to the found row so its setters write
                // straight to it.
                realmObject = new TopicHistoryRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
                cache.put(object, realmObject);
            } else {
                canUpdate = false;
            }
        }
        return (canUpdate) ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    public static TopicHistory copy(Realm realm, TopicHistory newObject, boolean update, Map<RealmObject,RealmObject> cache) {
        // The managed object is created and cached before its fields are filled; a null forumId is
        // stored as "", while the numeric fields are copied unchanged.
        TopicHistory realmObject = realm.createObject(TopicHistory.class);
        cache.put(newObject, realmObject);
        realmObject.setForumId(newObject.getForumId() != null ? newObject.getForumId() : "");
        realmObject.setLastReadTimestamp(newObject.getLastReadTimestamp());
        realmObject.setLastReadPage(newObject.getLastReadPage());
        realmObject.setLastReadPostId(newObject.getLastReadPostId());
        return realmObject;
    }

    /**
     * Only the three numeric columns are overwritten; forumId already matches because the row was
     * found by it, and the realm and cache arguments go unused.
     */
    static TopicHistory update(Realm realm, TopicHistory realmObject, TopicHistory newObject, Map<RealmObject,RealmObject> cache) {
        realmObject.setLastReadTimestamp(newObject.getLastReadTimestamp());
        realmObject.setLastReadPage(newObject.getLastReadPage());
        realmObject.setLastReadPostId(newObject.getLastReadPostId());
        return realmObject;
    }

    @Override
    public String toString() {
        // A detached or deleted object returns "Invalid object" instead of reaching getters that
        // would check validity.
        if (!isValid()) {
            return "Invalid object";
        }
        // For forumId "f", timestamp 100, page 2 and post 9, the output is TopicHistory =
        // [{forumId:f},{lastReadTimestamp:100},{lastReadPage:2},{lastReadPostId:9}].
        StringBuilder stringBuilder = new StringBuilder("TopicHistory = [");
        stringBuilder.append("{forumId:");
        stringBuilder.append(getForumId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastReadTimestamp:");
        stringBuilder.append(getLastReadTimestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastReadPage:");
        stringBuilder.append(getLastReadPage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastReadPostId:");
        stringBuilder.append(getLastReadPostId());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash depends only on where the row lives, so changing a field through a setter does
        // not change it.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The row index is folded to an int by XOR of its upper and lower 32 bits; any index below
        // 2^32 contributes itself.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass must match exactly, so only another TopicHistoryRealmProxy can be equal.
        if (o == null || getClass() != o.getClass()) return false;

        TopicHistoryRealmProxy aTopicHistory = (TopicHistoryRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aTopicHistory.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aTopicHistory.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two proxies bound to the same row of the same table in the same realm path are equal.
        if (row.getIndex() != aTopicHistory.row.getIndex()) return false;

        return true;
    }

}
