/*
 * Stand-in for the host platform (kd.bos.*): the in-memory store behind the data service helpers,
 * records kept by entity key. It remembers each record as it was loaded so that the start can show
 * what a run created or changed.
 */
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Store {
    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, String> SNAPSHOT = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    /** The records of the entity, or of the entity whose table a form shares (entity.<form> in plugins.properties). */
    public static synchronized List<DynamicObject> records(String entity) {
        return DATA.computeIfAbsent(Plugins.table(entity), k -> new ArrayList<>());
    }

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    public static synchronized void clear() {
        DATA.clear();
        SNAPSHOT.clear();
    }

    /** A copy of every record, for a transaction to go back to. */
    public static synchronized Map<String, List<DynamicObject>> backup() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : DATA.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject record : e.getValue()) {
                rows.add(copy(record, null));
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> backup) {
        DATA.clear();
        DATA.putAll(backup);
    }

    /**
     * Loads {"entity": [ {record}, ... ]}; a string written as a date becomes a date, an array entry
     * rows, a whole number a decimal, or a long when its name ends in "id".
     */
    public static synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject record = toRecord(entity, (JSONObject) row);
                records(entity).add(record);
                SNAPSHOT.put(key(record), toJson(record).toJSONString());
            }
        }
    }

    private static DynamicObject toRecord(String entity, JSONObject row) {
        DynamicObject record = new DynamicObject(entity);
        record.set("id", newId());
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(e.getKey());
                for (Object entry : (JSONArray) e.getValue()) {
                    rows.add(toRecord(e.getKey(), (JSONObject) entry));
                }
            } else if (e.getValue() instanceof Integer || e.getValue() instanceof Long) {
                record.set(e.getKey(), e.getKey().endsWith("id") ? (Object) ((Number) e.getValue()).longValue() : new java.math.BigDecimal(e.getValue().toString()));
            } else {
                record.set(e.getKey(), toValue(e.getValue()));
            }
        }
        return record;
    }

    /** A loaded value: a JSON object becomes a record, a text written as a date a date. */
    static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toRecord("", (JSONObject) value);
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(text);
                }
                if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
                }
            } catch (java.text.ParseException e) {
                return text;
            }
        }
        return value;
    }

    /**
     * A copy of the record with the given fields (all when blank) and its id; an entry named, or
     * holding a named field, is copied row by row.
     */
    public static DynamicObject copy(DynamicObject source, String fields) {
        DynamicObject copy = new DynamicObject(source.getEntityName());
        copy.set("id", source.getPkValue());
        List<String> wanted = new ArrayList<>();
        for (String field : fields == null ? new String[0] : fields.split(",")) {
            wanted.add(field.trim().split("\\.")[0]);
        }
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            boolean entryWanted = e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).stream()
                    .anyMatch(row -> wanted.stream().anyMatch(row.getValues()::containsKey));
            if (e.getValue() instanceof DynamicObjectCollection && (fields == null || fields.isBlank() || wanted.contains(e.getKey()) || entryWanted)) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    copy.getDynamicObjectCollection(e.getKey()).add(copy(row, null));
                }
            } else if (fields == null || fields.isBlank() || wanted.contains(e.getKey())) {
                copy.set(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    /** Writes the record's properties into the stored record with the same id, or adds it; new records and rows get ids. */
    public static synchronized void save(DynamicObject record) {
        giveIds(record);
        for (DynamicObject stored : records(record.getEntityName())) {
            if (String.valueOf(stored.getPkValue()).equals(String.valueOf(record.getPkValue()))) {
                stored.getValues().putAll(copy(record, null).getValues());
                return;
            }
        }
        records(record.getEntityName()).add(copy(record, null));
    }

    private static void giveIds(DynamicObject record) {
        if (record.getPkValue() == null || Long.valueOf(0L).equals(record.getPkValue())) {
            record.set("id", newId());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::giveIds);
            }
        }
    }

    /** The records that were created or changed since they were loaded, by entity key, and the keys of those deleted. */
    public static synchronized JSONObject changes() {
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, List<DynamicObject>> e : DATA.entrySet()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject record : e.getValue()) {
                JSONObject row = toJson(record);
                if (!row.toJSONString().equals(SNAPSHOT.get(key(record)))) {
                    rows.add(row);
                }
            }
            if (!rows.isEmpty()) {
                out.put(e.getKey(), rows);
            }
        }
        JSONArray deleted = new JSONArray();
        for (String key : SNAPSHOT.keySet()) {
            String[] parts = key.split("#");
            if (records(parts[0]).stream().noneMatch(record -> key.equals(key(record)))) {
                deleted.add(key);
            }
        }
        if (!deleted.isEmpty()) {
            out.put("deleted", deleted);
        }
        return out;
    }

    private static String key(DynamicObject record) {
        return record.getEntityName() + "#" + record.getPkValue();
    }

    public static JSONObject toJson(DynamicObject record) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
            row.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return row;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof DynamicObject) {
            return toJson((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Collection) {
            JSONArray list = new JSONArray();
            for (Object item : (Collection<?>) value) {
                list.add(toJsonValue(item));
            }
            return list;
        }
        return value;
    }
}
