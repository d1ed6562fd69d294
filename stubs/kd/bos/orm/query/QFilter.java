// Stand-in of the host platform: one query condition over a (dotted) property, and-ed with others.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Operators: {@code = != <> > >= < <= in, not in, is null, is not null}. A property that goes through
 * an entry ({@code certcentry.isemp}) matches when any row matches.
 */
public class QFilter {
    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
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
        switch (compareOp) {
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            default:
                return compare(actual, value);
        }
    }

    /** The values of "in" / "not in"; null stands for none. */
    private Collection<?> values() {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static boolean same(Object actual, Object expected) {
        return Objects.equals(normal(actual), normal(expected));
    }

    /** Numbers, numeric text, booleans ("1"/"0") and references (their id) compare by value. */
    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return false;
        }
        int c;
        if (actual instanceof Number && expected instanceof Number) {
            c = new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        } else {
            c = ((Comparable) actual).compareTo(expected);
        }
        switch (compareOp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator " + compareOp);
        }
    }

    @Override
    public String toString() {
        return property + " " + compareOp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
