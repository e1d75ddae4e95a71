/* Stand-in for the sibling base module (kd.imc.bdm.*): the property names of an entity. */
package kd.imc.bdm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PropertieUtil {
    /** The names of the properties that the entity's stored records hold, joined by commas. */
    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, true);
    }

    /** As above; without the entries unless withEntries. */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject record : Store.records(entity)) {
            record.getValues().forEach((name, value) -> {
                if (withEntries || !(value instanceof java.util.Collection)) {
                    names.add(name);
                }
            });
        }
        return String.join(",", names);
    }

    public static java.util.List<String> addFieldKey(String entity) {
        return addFieldKey(entity, true);
    }

    /** The property names as a list (see getAllPropertiesSplitByComma). */
    public static java.util.List<String> addFieldKey(String entity, boolean withEntries) {
        return java.util.Arrays.asList(getAllPropertiesSplitByComma(entity, withEntries).split(","));
    }
}
