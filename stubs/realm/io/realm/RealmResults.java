// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Result of a query: a snapshot list of the matching objects (proxies bound to rows, or the
 * stored objects of proxy-less models). remove and clear delete from the store as well and must
 * run inside a transaction.
 */
public class RealmResults<E extends RealmObject> implements Iterable<E> {
    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = objects;
    }

    public int size() {
        return objects.size();
    }

    public E get(int location) {
        return objects.get(location);
    }

    /** The first object; IndexOutOfBoundsException when empty. */
    public E first() {
        return objects.get(0);
    }

    /** Deletes the object at this position from the store and from these results. */
    public void remove(int location) {
        realm.checkInTransaction();
        E object = objects.get(location);
        realm.delete(object);
        objects.remove(location);
    }

    /** Deletes every object of these results from the store. */
    public void clear() {
        realm.checkInTransaction();
        for (E object : objects) {
            realm.delete(object);
        }
        objects.clear();
    }

    /** Iterates over a copy, so the results may change while iterating. */
    public Iterator<E> iterator() {
        return new ArrayList<E>(objects).iterator();
    }
}
