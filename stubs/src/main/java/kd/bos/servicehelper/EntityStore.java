// Stand-in for the host platform: the in-memory data store (entity name -> rows by primary key).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    // Rows keyed by the text of their id; each row keeps its id as stored.
    private static final Map<String, Map<String, DynamicObject>> ROWS = new HashMap<>();
    private static long seq;

    private EntityStore() {
    }

    public static synchronized void clear() {
        ROWS.clear();
    }

    /** Stores copies; an object without an id gets a new Long id first. A stored row with the same id is replaced. */
    public static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Map<String, DynamicObject> rows = rows(obj.getDataEntityType().getName());
            Object id = obj.getPkValue();
            if (id == null || id.toString().isBlank()) {
                do {
                    id = ++seq;
                } while (rows.containsKey(id.toString()));
                obj.set("id", id);
            }
            rows.put(id.toString(), copy(obj, null));
        }
    }

    /** Removes the rows whose id has the text of one of the pks. */
    public static synchronized void delete(String entity, Object[] pks) {
        Map<String, DynamicObject> rows = rows(entity);
        for (Object pk : pks) {
            if (pk != null) {
                rows.remove(pk.toString());
            }
        }
    }

    /** Copies of the matching rows, sorted by orderBy ("a asc, b desc") and projected to fields ("id, a, b"). */
    static synchronized List<DynamicObject> find(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row))) {
                found.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            found.sort(order(orderBy));
        }
        List<String> names = fields == null || fields.isBlank() ? null
                : Arrays.stream(fields.split(",")).map(f -> f.trim().split("\\.")[0]).toList();
        List<DynamicObject> result = new ArrayList<>();
        found.forEach(row -> result.add(copy(row, names)));
        return result;
    }

    private static Map<String, DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static DynamicObject copy(DynamicObject row, List<String> names) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        row.getValues().forEach((k, v) -> {
            if (names == null || "id".equals(k) || names.contains(k)) {
                copy.set(k, copyValue(v));
            }
        });
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject d) {
            return copy(d, null);
        }
        if (v instanceof DynamicObjectCollection c) {
            DynamicObjectCollection list = new DynamicObjectCollection();
            c.forEach(d -> list.add(copy(d, null)));
            return list;
        }
        return v;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        return result;
    }

    // Nulls first; numbers and dates by value, same-class comparables naturally, else as text.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Date x && b instanceof Date y) {
            return Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Comparable c && a.getClass() == b.getClass()) {
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
