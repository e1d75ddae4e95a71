/* Stand-in for the sibling base module (kd.imc.bdm.*): the shared cache, text by key, in memory. */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, String value) {
        CACHE.put(key, value);
    }

    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
