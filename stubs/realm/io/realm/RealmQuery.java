// Stand-in for Realm: an in-memory store replacing the Realm library for this app's build.
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Query over one model class. Each condition method changes this query in place and returns it.
 * Conditions are ANDed; or() starts a new group, and an object matches when every condition of
 * at least one group holds (so a.or().b.c means a OR (b AND c)). A query with no condition matches
 * every object. Results are a snapshot taken when findAll/findFirst/findAllSorted runs.
 *
 * Proxied models are read from their table rows; other models through the field's getter
 * (getX or isX) or, failing that, the field itself.
 */
public class RealmQuery<E extends RealmObject> {
    private interface Test {
        boolean test(Object value);
    }

    private static final class Condition {
        final String field;
        final Test test;

        Condition(String field, Test test) {
            this.field = field;
            this.test = test;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<List<Condition>>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    /** Case-sensitive equality of a String field. */
    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, new Test() {
            public boolean test(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, final long value) {
        return add(field, new Test() {
            public boolean test(Object v) {
                return v instanceof Number && ((Number) v).longValue() >= value;
            }
        });
    }

    /** from <= field <= to, both ends included. */
    public RealmQuery<E> between(String field, final long from, final long to) {
        return add(field, new Test() {
            public boolean test(Object v) {
                if (!(v instanceof Number)) {
                    return false;
                }
                long n = ((Number) v).longValue();
                return n >= from && n <= to;
            }
        });
    }

    /** Prefix match of a String field; caseSensitive false ignores case. */
    public RealmQuery<E> beginsWith(String field, final String value, final boolean caseSensitive) {
        return add(field, new Test() {
            public boolean test(Object v) {
                return v instanceof String && value != null
                        && ((String) v).regionMatches(!caseSensitive, 0, value, 0, value.length());
            }
        });
    }

    public long count() {
        return matches().size();
    }

    /** Largest value of an integer field among the matches; 0 when nothing matches. */
    public long maximumInt(String field) {
        boolean found = false;
        long max = 0;
        for (Object item : matches()) {
            Object v = valueOf(item, field);
            if (v instanceof Number) {
                long n = ((Number) v).longValue();
                if (!found || n > max) {
                    max = n;
                    found = true;
                }
            }
        }
        return max;
    }

    public RealmResults<E> findAll() {
        return toResults(matches());
    }

    /** The first match, or null when nothing matches. */
    public E findFirst() {
        List<Object> items = matches();
        return items.isEmpty() ? null : toObject(items.get(0));
    }

    /** All matches ordered by a String or integer field; ascending false gives largest first. */
    public RealmResults<E> findAllSorted(final String field, final boolean ascending) {
        List<Object> items = matches();
        final List<Object> keys = new ArrayList<Object>();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            keys.add(valueOf(items.get(i), field));
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int c = compareValues(keys.get(a), keys.get(b));
                return ascending ? c : -c;
            }
        });
        List<Object> sorted = new ArrayList<Object>();
        for (Integer i : order) {
            sorted.add(items.get(i));
        }
        return toResults(sorted);
    }

    // ---- evaluation ----

    private RealmQuery<E> add(String field, Test test) {
        groups.get(groups.size() - 1).add(new Condition(field, test));
        return this;
    }

    /** Matching rows (proxied model) or stored objects (other models), in store order. */
    private List<Object> matches() {
        realm.checkIfValid();
        List<Object> candidates = new ArrayList<Object>();
        Table table = realm.tableOf(clazz);
        List<Object> result = new ArrayList<Object>();
        if (table != null) {
            synchronized (table) {
                for (long i = 0; i < table.size(); i++) {
                    candidates.add(table.getRow(i));
                }
                filter(candidates, result);
            }
        } else {
            candidates.addAll(realm.plainSnapshot(clazz));
            filter(candidates, result);
        }
        return result;
    }

    private void filter(List<Object> candidates, List<Object> result) {
        for (Object item : candidates) {
            for (List<Condition> group : groups) {
                if (group.isEmpty() && groups.size() > 1) {
                    continue; // a dangling or(): the empty group adds nothing
                }
                boolean all = true;
                for (Condition condition : group) {
                    if (!condition.test.test(valueOf(item, condition.field))) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    result.add(item);
                    break;
                }
            }
        }
    }

    private static Object valueOf(Object item, String field) {
        if (item instanceof Row) {
            Row row = (Row) item;
            Table table = row.getTable();
            long column = table.getColumnIndex(field);
            if (column == Table.NO_MATCH) {
                throw new IllegalArgumentException("Field '" + field + "' does not exist in " + table.getName());
            }
            return table.getColumnType(column) == ColumnType.STRING
                    ? (Object) row.getString(column) : (Object) row.getLong(column);
        }
        String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                Method getter = item.getClass().getMethod(prefix + cap);
                return getter.invoke(item);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read '" + field + "' of " + item.getClass().getName(), e);
            }
        }
        for (Class<?> c = item.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(item);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read '" + field + "' of " + item.getClass().getName(), e);
            }
        }
        throw new IllegalArgumentException("Field '" + field + "' does not exist in " + item.getClass().getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private E toObject(Object item) {
        return item instanceof Row ? realm.bind(clazz, (Row) item) : clazz.cast(item);
    }

    private RealmResults<E> toResults(List<Object> items) {
        List<E> objects = new ArrayList<E>(items.size());
        for (Object item : items) {
            objects.add(toObject(item));
        }
        return new RealmResults<E>(realm, objects);
    }
}
