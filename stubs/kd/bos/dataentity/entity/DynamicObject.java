// Stand-in of the host platform: a record, entry row or reference, held as a property map.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Getters take dotted paths ({@code person.id}) and the {@code x_id} form. A reference is a
 * DynamicObject or a bare id; an entry is a {@link DynamicObjectCollection}. Unset values read as
 * null, 0 or false.
 */
public class DynamicObject extends DataEntityBase {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The values as loaded or last saved; the store writes back only what differs from them. */
    private Map<String, Object> loaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The live property map, in insertion order. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, Object> getLoadedValues() {
        return loaded;
    }

    /** Remembers the current values as the loaded state. */
    public void markLoaded() {
        loaded = copy().values;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = values.get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head instanceof Number && "id".equals(rest) ? ((Number) head).longValue() : null;
        }
        if (key.endsWith("_id")) {
            Object head = values.get(key.substring(0, key.length() - 3));
            return head instanceof DynamicObject ? ((DynamicObject) head).getPkValue() : head;
        }
        return null;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            String head = key.substring(0, dot);
            DynamicObject ref = getDynamicObject(head);
            if (ref == null) {
                ref = new DynamicObject(new DynamicObjectType(head));
            }
            values.put(head, ref);
            ref.set(key.substring(dot + 1), value);
            return;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v instanceof String && ("1".equals(v) || "true".equalsIgnoreCase((String) v));
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v instanceof String && !((String) v).isEmpty()) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse((String) v);
            } catch (ParseException e) {
                return null;
            }
        }
        return v instanceof Date ? (Date) v : null;
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).isEmpty()) {
            return new BigDecimal(v.toString());
        }
        return BigDecimal.ZERO;
    }

    /** The referenced object; a bare id gives a reference holding that id. */
    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(key));
            ref.set("id", ((Number) v).longValue());
            return ref;
        }
        return null;
    }

    /** The rows of an entry; an unset entry becomes an empty one kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
        values.put(key, rows);
        return rows;
    }

    /** A deep copy holding every value, with no loaded state. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    public static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(r -> copy.add(r.copy()));
            return copy;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** Deep value equality, with numbers compared by value and a reference equal to its bare id. */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && !(b instanceof DynamicObject) && b != null) {
            a = ((DynamicObject) a).getPkValue();
        } else if (b instanceof DynamicObject && !(a instanceof DynamicObject) && a != null) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Map<String, Object> x = ((DynamicObject) a).values;
            Map<String, Object> y = ((DynamicObject) b).values;
            return x.keySet().equals(y.keySet()) && x.keySet().stream().allMatch(k -> sameValue(x.get(k), y.get(k)));
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            DynamicObjectCollection x = (DynamicObjectCollection) a;
            DynamicObjectCollection y = (DynamicObjectCollection) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!sameValue(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }
}
