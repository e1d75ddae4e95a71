/* Stand-in for the host platform (kd.bos.*): saves records into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }

    public static void update(DynamicObject record) {
        Store.save(record);
    }
}
