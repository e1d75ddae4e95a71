/* Stand-in for the sibling base module (kd.imc.bdm.*): fills a form's model from a record, entries row by row. */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ModelUtil {
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject record, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                model.deleteEntryData(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    int index = model.createNewEntryRow(e.getKey());
                    row.getValues().forEach((field, value) -> model.getEntryEntity(e.getKey()).get(index).set(field, value));
                }
            } else if (!"id".equals(e.getKey())) {
                model.setValue(e.getKey(), e.getValue());
            }
        }
    }
}
