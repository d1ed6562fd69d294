// Stand-in of the host platform: one query condition over a (dotted) property, and-ed with others.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Operators: {@code =} and {@code in}. A property that goes through an entry ({@code certcentry.isemp})
 * matches when any row matches.
 */
public class QFilter {
    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp;
        this.value = value;
    }

    public QFilter and(String property, String compareOp, Object value) {
        ands.add(new QFilter(property, compareOp, value));
        return this;
    }

    public boolean test(DynamicObject row) {
        return matches(row, property) && ands.stream().allMatch(f -> f.test(row));
    }

    private boolean matches(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) row.get(path.substring(0, dot));
            return rows.stream().anyMatch(r -> matches(r, path.substring(dot + 1)));
        }
        Object raw = row.get(path);
        Object actual = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        if ("in".equals(compareOp)) {
            return value != null && ((Collection<?>) value).stream().anyMatch(v -> same(actual, v));
        }
        return same(actual, value);
    }

    private static boolean same(Object actual, Object expected) {
        return Objects.equals(normal(actual), normal(expected));
    }

    /** Ids compare by value, whether held as Integer or Long. */
    private static Object normal(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : v;
    }
}
