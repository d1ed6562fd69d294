// Stand-in of the host platform: the in-memory data store (entity number -> records by id).
package kd.bos.servicehelper.store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Forms that share one table share one entity here: the apply bill and the appeal are reached under
 * several form numbers. Records are kept as stored; {@link EntityDao} hands out deep copies.
 */
public final class DataStore {
    private static final Map<String, String> SHARED_TABLES = Map.of(
            "caqm_empapplybill", "caqm_cerapplybill",
            "caqm_qualexamine", "caqm_cerapplybill",
            "caqm_cerauditflowbill", "caqm_cerapplybill",
            "caqm_empselfassess", "caqm_cerapplybill",
            "caqm_appealdealbill", "caqm_cerappealbill");
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>();
    private static long lastId;

    private DataStore() {
    }

    /** The entity whose records a form number reaches. */
    public static String table(String entityNumber) {
        return SHARED_TABLES.getOrDefault(entityNumber, entityNumber);
    }

    static synchronized Map<Long, DynamicObject> records(String entityNumber) {
        return TABLES.computeIfAbsent(table(entityNumber), k -> new TreeMap<>());
    }

    static synchronized long nextId() {
        TABLES.values().forEach(t -> t.keySet().forEach(id -> lastId = Math.max(lastId, id)));
        return ++lastId;
    }

    public static synchronized void clear() {
        TABLES.clear();
        lastId = 0;
    }

    /** Fills the store from a world file's {@code data} object: entity number -> array of records. */
    public static synchronized void load(JSONObject data) {
        clear();
        data.forEach((entity, rows) -> {
            Map<Long, DynamicObject> table = records(entity);
            for (Object row : (JSONArray) rows) {
                DynamicObject record = (DynamicObject) fromJson(table(entity), row);
                table.put(record.getLong("id"), record);
            }
        });
    }

    /** The whole store as a world file's {@code data} object. */
    public static synchronized JSONObject dump() {
        JSONObject data = new JSONObject(true);
        TABLES.forEach((entity, rows) -> {
            if (!rows.isEmpty()) {
                JSONArray array = new JSONArray();
                rows.values().forEach(r -> array.add(toJson(r)));
                data.put(entity, array);
            }
        });
        return data;
    }

    /**
     * A JSON value as a store value: an object is a record or reference, an array an entry, a
     * {@code yyyy-MM-dd HH:mm:ss} string a date; integers of id fields are longs.
     */
    private static Object fromJson(String key, Object json) {
        if (json instanceof Map) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(key));
            ((Map<?, ?>) json).forEach((k, v) -> obj.set((String) k, fromJson((String) k, v)));
            return obj;
        }
        if (json instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
            ((List<?>) json).forEach(r -> rows.add((DynamicObject) fromJson(key, r)));
            return rows;
        }
        if (json instanceof Integer && key.toLowerCase().endsWith("id")) {
            return ((Integer) json).longValue();
        }
        if (json instanceof Double || json instanceof Float) {
            return new BigDecimal(json.toString());
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat(DynamicObject.DATE_FORMAT).parse((String) json);
            } catch (ParseException e) {
                return json;
            }
        }
        return json;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) value).getValues().forEach((k, v) -> json.put(k, toJson(v)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray array = new JSONArray();
            ((DynamicObjectCollection) value).forEach(r -> array.add(toJson(r)));
            return array;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DynamicObject.DATE_FORMAT).format((Date) value);
        }
        return value;
    }

    static List<DynamicObject> copies(String entityNumber) {
        synchronized (DataStore.class) {
            List<DynamicObject> copies = new ArrayList<>();
            records(entityNumber).values().forEach(r -> copies.add(r.copy()));
            return copies;
        }
    }
}
