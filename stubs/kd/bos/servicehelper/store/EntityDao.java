// Stand-in of the host platform: data access to one entity of the in-memory store.
package kd.bos.servicehelper.store;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Loads return deep copies holding every stored field (the field list is not enforced). Saving a
 * copy writes only the fields that differ from what it was loaded with; a record with no stored id
 * is inserted with the next free id.
 */
public class EntityDao {
    private final String entityNumber;

    public EntityDao(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** A new, unsaved record of this entity. */
    public DynamicObject newObject() {
        return new DynamicObject(new DynamicObjectType(DataStore.table(entityNumber)));
    }

    public DynamicObject[] query(String fields, QFilter... filters) {
        return DataStore.copies(entityNumber).stream()
                .filter(r -> Arrays.stream(filters).allMatch(f -> f.test(r)))
                .peek(DynamicObject::markLoaded)
                .toArray(DynamicObject[]::new);
    }

    /** The first record that matches, or null. */
    public DynamicObject queryFirst(String fields, QFilter... filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The record with that id, or null. */
    public DynamicObject queryOne(String fields, Object pk) {
        return queryFirst(fields, new QFilter("id", "=", pk));
    }

    public DynamicObject[] queryByIds(String fields, Collection<?> pks) {
        return query(fields, new QFilter("id", "in", pks));
    }

    public int count(QFilter... filters) {
        return query("id", filters).length;
    }

    public void save(DynamicObject[] objs) {
        Arrays.stream(objs).forEach(this::save);
    }

    public void save(DynamicObject obj) {
        synchronized (DataStore.class) {
            Map<Long, DynamicObject> table = DataStore.records(entityNumber);
            DynamicObject stored = table.get(obj.getLong("id"));
            if (stored == null) {
                if (obj.getLong("id") == 0) {
                    obj.set("id", DataStore.nextId());
                }
                table.put(obj.getLong("id"), obj.copy());
            } else {
                Map<String, Object> loaded = obj.getLoadedValues();
                obj.getValues().forEach((k, v) -> {
                    if (loaded == null || !loaded.containsKey(k) || !DynamicObject.sameValue(loaded.get(k), v)) {
                        stored.getValues().put(k, DynamicObject.copyValue(v));
                    }
                });
            }
            obj.markLoaded();
        }
    }

    public void delete(Object[] pks) {
        synchronized (DataStore.class) {
            Map<Long, DynamicObject> table = DataStore.records(entityNumber);
            Arrays.stream(pks).forEach(pk -> table.remove(Long.valueOf(pk.toString())));
        }
    }
}
