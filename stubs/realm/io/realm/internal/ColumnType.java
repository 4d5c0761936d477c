// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
// Only the column types the generated proxies declare are present.
package io.realm.internal;

/** Column types of an in-memory {@link Table}. Proxies compare them with {@code !=}. */
public enum ColumnType {
    /** Holds a 64-bit integer; the default value of a new row is 0. */
    INTEGER,
    /** Holds a non-null String; the default value of a new row is "". */
    STRING
}
