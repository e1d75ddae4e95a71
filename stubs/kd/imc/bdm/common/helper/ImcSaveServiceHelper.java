/* Stand-in for the sibling base module (kd.imc.bdm.*): saves records into the host's store. */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ImcSaveServiceHelper {
    /** Writes the loaded fields of each record back into the stored record with its id. */
    public static void update(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
    }

    /** Gives the ids of the saved records. */
    public static Object[] save(java.util.List<DynamicObject> records) {
        update(records.toArray(new DynamicObject[0]));
        return records.stream().map(DynamicObject::getPkValue).toArray();
    }

    public static void save(DynamicObject record) {
        Store.save(record);
    }

    public static void update(java.util.List<DynamicObject> records) {
        update(records.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject record) {
        Store.save(record);
    }

    /** Stores each record, adding it when no stored record has its id. */
    public static void save(DynamicObject[] records) {
        update(records);
    }
}
