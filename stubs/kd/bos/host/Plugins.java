/*
 * Stand-in for the host platform (kd.bos.*): the host's metadata of which plug-in serves which
 * form, operation and queue, read from plugins.properties on the class path.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Plugins {
    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = Plugins.class.getResourceAsStream("/plugins.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String property(String key) {
        return REGISTRY.getProperty(key);
    }

    /** The registration of (entity, key) under the prefix, or else of the entity whose table it shares. */
    public static String keyFor(String prefix, String entity, String key) {
        String own = prefix + "." + entity + "." + key;
        return REGISTRY.containsKey(own) ? own : prefix + "." + table(entity) + "." + key;
    }

    /** The entity whose table the form or entity stores into: itself unless entity.<key> names another. */
    public static String table(String entity) {
        return REGISTRY.getProperty("entity." + entity, entity);
    }

    /** Whether an entry operation of the form (formop.<formId>.<key>=new:|delete:<entry>) names the key as its entry. */
    public static boolean isEntry(String formId, String key) {
        return REGISTRY.stringPropertyNames().stream().anyMatch(name -> name.startsWith("formop." + formId + ".") && REGISTRY.getProperty(name).endsWith(":" + key));
    }

    /** A new instance of the plug-in registered under the key, or null when none is. */
    public static Object create(String key) {
        String name = REGISTRY.getProperty(key);
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
