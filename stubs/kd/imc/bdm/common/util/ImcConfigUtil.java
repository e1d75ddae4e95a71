/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the module's settings, kept in the host's
 * store as bdm_config records (type, key, value).
 */
package kd.imc.bdm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ImcConfigUtil {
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
