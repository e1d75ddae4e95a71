/* Stand-in for the host platform (kd.bos.*): loads records from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Copies of the records that meet every filter, holding the given fields and the id. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, Integer.MAX_VALUE);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, Integer.MAX_VALUE);
    }

    /** As above, sorted by orderBy ("field asc, other desc") and at most top of them. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        java.util.Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            java.util.Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        List<DynamicObject> page = new ArrayList<>();
        synchronized (Store.class) {
            List<DynamicObject> found = new ArrayList<>();
            for (DynamicObject record : Store.records(entity)) {
                if (matches(record, filters)) {
                    found.add(record);
                }
            }
            found.sort(order);
            for (DynamicObject record : found.subList(0, Math.min(top, found.size()))) {
                page.add(Store.copy(record, fields));
            }
        }
        return page.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter("id", "in", pks).toArray());
    }

    /**
     * There is no cache in this stub: each call reads the store through loadSingle, whereas the
     * platform's version serves the record from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(entity, fields, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, fields, filters);
        return found.length == 0 ? null : found[0];
    }

    /** A new record of the entity; it gets its id when it is saved. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    static boolean matches(DynamicObject record, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(record)) {
                return false;
            }
        }
        return true;
    }
}
