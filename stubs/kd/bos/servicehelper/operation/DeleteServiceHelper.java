/* Stand-in for the host platform (kd.bos.*): deletes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Removes the records of the type whose primary keys are given. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        delete(type.getName(), new QFilter("id", "in", pks).toArray());
    }

    /** Removes the records that meet every filter; gives how many went. */
    public static int delete(String entity, QFilter[] filters) {
        synchronized (Store.class) {
            List<DynamicObject> records = Store.records(entity);
            int before = records.size();
            records.removeIf(record -> {
                for (QFilter filter : filters) {
                    if (!filter.test(record)) {
                        return false;
                    }
                }
                return true;
            });
            return before - records.size();
        }
    }
}
