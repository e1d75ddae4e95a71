/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the module's settings, kept in the host's
 * store as bdm_config records (type, key, value).
 */
package kd.imc.bdm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ImcConfigUtil {
    /** All settings of the type, by key. */
    public static java.util.Map<String, String> getValue(String type) {
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        for (DynamicObject config : Store.records("bdm_config")) {
            if (type.equals(config.getString("type"))) {
                values.put(config.getString("key"), config.getString("value"));
            }
        }
        return values;
    }

    /** The first of the keys that the settings hold. */
    public static String getValue(java.util.Map<String, String> values, String[] keys) {
        for (String key : keys) {
            if (values != null && values.get(key) != null) {
                return values.get(key);
            }
        }
        return null;
    }

    /** The value of the setting the cache key names. */
    public static String getValue(kd.imc.bdm.common.enums.CacheKeyEnum key) {
        return getValue(key.getType(), key.getKey());
    }

    /** The value set for the key of the settings type, or null when none is. */
    public static String getValue(String type, String key) {
        for (DynamicObject config : Store.records("bdm_config")) {
            if (type.equals(config.getString("type")) && key.equals(config.getString("key"))) {
                Object value = config.get("value");
                // settings are text; the store reads a date-like text as a date, so write it back
                return value instanceof Date ? DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss") : (String) value;
            }
        }
        return null;
    }
}
