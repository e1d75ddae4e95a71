/* Stand-in for the host platform (kd.bos.*): the grid of an entry; selecting a row makes it the entry's current row. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid extends Control {
    private final IDataModel model;
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public EntryData getEntryData() {
        return new EntryData(model.entry(getKey()).toArray(new DynamicObject[0]));
    }

    /** The rows the grid shows. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }
}
