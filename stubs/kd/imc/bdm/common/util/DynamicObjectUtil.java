/* Stand-in for the sibling base module (kd.imc.bdm.*): maps records to beans through fastjson. */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DynamicObjectUtil {
    /** A bean whose fields take the record's properties of the same names. */
    public static <T> T dynamicObject2Bean(Class<T> type, DynamicObject record) {
        return Store.toJson(record).toJavaObject(type);
    }
}
