/* Stand-in for the sibling base module (kd.imc.bdm.*): maps records to beans through fastjson, copies records. */
package kd.imc.bdm.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class DynamicObjectUtil {
    /** A bean whose fields take the record's properties of the same names. */
    public static <T> T dynamicObject2Bean(Class<T> type, DynamicObject record) {
        return Store.toJson(record).toJavaObject(type);
    }

    /** Sets the bean's properties on the record, under their names in lower case. */
    public static void bean2DynamicObject(Object bean, DynamicObject record) {
        for (Map.Entry<String, Object> e : ((JSONObject) JSONObject.toJSON(bean)).entrySet()) {
            record.set(e.getKey().toLowerCase(), e.getValue());
        }
    }

    /** Whether the record holds the property (loaded with it). */
    public static boolean checkDynamicObjectHasField(DynamicObject record, String field) {
        return record.getValues().containsKey(field);
    }

    /** The id of a base-data value (a record or the id itself), 0 when empty. */
    public static long getDynamicObjectLongValue(Object value) {
        DynamicObject holder = new DynamicObject("");
        holder.set("value", value);
        return holder.getLong("value");
    }

    /** Copies the source's properties into the target: the ids (its own and its rows') only if copyId, entries row by row only if copyEntries, empty values not if ignoreNull. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean copyId, boolean copyEntries, boolean ignoreNull) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if ("id".equals(e.getKey()) && !copyId || e.getValue() == null && ignoreNull) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                if (copyEntries) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        copyDynamicObject(row, rows.addNew(), copyId, true, ignoreNull);
                    }
                }
            } else {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
