// Stand-in for the host platform: an entity name plus named values.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject extends DataEntityBase {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The live, insertion-ordered values. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** "a.b" walks the reference held under "a". */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number n) {
            return n.longValue();
        }
        return v == null || v.toString().isBlank() ? 0L : Long.parseLong(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number n ? new Date(n.longValue()) : (Date) v;
    }

    /** A referenced object as is; a plain id gives an object (of no known type) holding only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v.toString().isBlank()) {
            return null;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", v);
        return ref;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }
}
