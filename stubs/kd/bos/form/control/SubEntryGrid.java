/* Stand-in for the host platform (kd.bos.*): the grid of a sub-entry, showing the rows under its entry's current row. */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key, IDataModel model) {
        super(key, model);
    }
}
