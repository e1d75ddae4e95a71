/*
 * Stand-in for the host platform (kd.bos.*): a query condition, evaluated in Java on the records
 * of the in-memory store. Conditions joined by and() and or() are taken left to right.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<Boolean> joins = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        joins.add(true);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ands.add(filter);
        joins.add(false);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (int i = 0; i < ands.size(); i++) {
            text.append(joins.get(i) ? " and " : " or ").append('(').append(ands.get(i)).append(')');
        }
        return text.toString();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject record) {
        boolean result = holds(record.get(property));
        for (int i = 0; i < ands.size(); i++) {
            result = joins.get(i) ? result && ands.get(i).test(record) : result || ands.get(i).test(record);
        }
        return result;
    }

    private boolean holds(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                    if (compare(actual, item) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                return actual != null && String.valueOf(actual).matches(java.util.regex.Pattern.quote(String.valueOf(value))
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "not in":
                return !new QFilter(property, "in", value).holds(actual);
            default:
                throw new IllegalArgumentException("unsupported condition " + cp);
        }
    }

    /** Compares numbers by value, dates by time and the rest as text; null sorts first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            try {
                return new BigDecimal(number(a)).compareTo(new BigDecimal(number(b)));
            } catch (NumberFormatException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static String number(Object o) {
        return o instanceof Boolean ? ((Boolean) o ? "1" : "0") : String.valueOf(o).trim();
    }
}
