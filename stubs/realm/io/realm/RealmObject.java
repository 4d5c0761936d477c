// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
package io.realm;

import io.realm.internal.Row;

/**
 * Base class of the stored models. A generated proxy is "managed": realm and row are set and its
 * accessors go through the row. A model without a proxy is kept in the store as the object itself;
 * then realm is set while it is stored and row stays null.
 */
public abstract class RealmObject {
    /** The instance this object was obtained from; protected so package io.realm can set it. */
    protected Realm realm;
    /** The bound row of a managed proxy; null for unmanaged objects and proxy-less models. */
    protected Row row;

    /** A managed proxy is valid while its row exists; a proxy-less model while it is stored. */
    public boolean isValid() {
        return row != null ? row.isAttached() : realm != null;
    }
}
