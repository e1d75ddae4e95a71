/*
 * Stand-in for the host platform (kd.bos.*): the data model of an open form, one data entity with
 * its entries. An entry field is found in the entry whose rows hold it (sub-entries under the
 * current row of their entry), else in the entry last given a new row. setValue tells the
 * listeners (the form's plug-in), except between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.host.Plugins;
import kd.bos.host.Store;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    private String lastEntry;
    private boolean initializing;

    public IDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void addListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }

    /** Between beginInit and endInit, values change without telling the listeners. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** The host's mark that the user edited the data; nothing here reads it. */
    public void setDataChanged(boolean dataChanged) {
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = rowsOf(key);
        return rows == null ? getValue(key) : row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        change(dataEntity, key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection rows = rowsOf(key);
        if (rows == null) {
            setValue(key, value);
        } else {
            change(rows.get(row), key, value, row);
        }
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = entry(entry);
        rows.addNew();
        lastEntry = entry;
        return rows.size() - 1;
    }

    public void deleteEntryData(String entry) {
        entry(entry).clear();
    }

    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection collection = entry(entry);
        for (int i = rows.length - 1; i >= 0; i--) {
            collection.remove(rows[i]);
        }
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return entry(entry);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** Whether the key is an entry: the data entity, or a stored record of its entity, holds rows under it, or an entry operation names it. */
    public boolean isEntry(String key) {
        return dataEntity.getValues().get(key) instanceof DynamicObjectCollection || !dataEntity.getEntityName().isEmpty()
                && (Store.records(dataEntity.getEntityName()).stream().anyMatch(record -> record.getValues().get(key) instanceof DynamicObjectCollection)
                || parentOf(key) == null && Plugins.isEntry(dataEntity.getEntityName(), key));
    }

    public boolean isSubEntry(String key) {
        return !isEntry(key) && parentOf(key) != null;
    }

    /** The rows of an entry, or of a sub-entry under the current row of its entry. */
    public DynamicObjectCollection entry(String key) {
        String parent = parentOf(key);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(key);
        }
        return dataEntity.getDynamicObjectCollection(parent).get(currentRows.getOrDefault(parent, 0)).getDynamicObjectCollection(key);
    }

    private String parentOf(String key) {
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.getValues().get(key) instanceof DynamicObjectCollection) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private DynamicObjectCollection rowsOf(String key) {
        for (String entry : entries()) {
            DynamicObjectCollection rows = entry(entry);
            if (rows.stream().anyMatch(row -> row.getValues().containsKey(key))) {
                return rows;
            }
        }
        return lastEntry == null ? null : entry(lastEntry);
    }

    private List<String> entries() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                names.add(e.getKey());
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                int current = currentRows.getOrDefault(e.getKey(), 0);
                if (current < rows.size()) {
                    rows.get(current).getValues().forEach((k, v) -> {
                        if (v instanceof DynamicObjectCollection) {
                            names.add(k);
                        }
                    });
                }
            }
        }
        return names;
    }

    private void change(DynamicObject record, String key, Object value, int row) {
        Object old = record.get(key);
        record.set(key, value);
        if (!initializing && !Objects.equals(old, value)) {
            PropertyChangedArgs args = new PropertyChangedArgs(key, new ChangeData(row, old, value));
            listeners.forEach(listener -> listener.accept(args));
        }
    }
}
