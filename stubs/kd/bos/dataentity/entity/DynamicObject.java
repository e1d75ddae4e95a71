/*
 * Stand-in for the host platform (kd.bos.*): a schema-less record, an entity key and a map of
 * properties with the primary key under "id". A dotted name reads into nested base data; an entry
 * is a collection of rows made on first use. Typed getters give 0 or false for unset values.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entityName);
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value == null || "".equals(value) ? 0L : new java.math.BigDecimal(String.valueOf(value)).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public java.math.BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(String.valueOf(value));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            if (value instanceof java.util.Collection) {
                for (Object row : (java.util.Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
            values.put(name, rows);
            value = rows;
        }
        return (DynamicObjectCollection) value;
    }

    public java.util.Date getDate(String name) {
        return (java.util.Date) get(name);
    }

    /** Base data: the nested record, or a record holding only the id that the field stores. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject("");
        ref.set("id", value);
        return ref;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
