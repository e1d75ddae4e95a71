/* Stand-in for the host platform (kd.bos.*): the base of list plug-ins, bound to a list view. */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /**
     * The plug-in makes its own list view here, whereas on the platform the host gives each
     * plug-in the view it is bound to.
     */
    protected AbstractListPlugin() {
        setView(new IListView());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The main organisations (org, else orgid) of the selected rows' records. */
    public List<Long> getSelectedMainOrgIds() {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(getView().getFormShowParameter().getFormId(), null,
                new QFilter("id", "in", getSelectedRows().getPrimaryKeyValues()).toArray())) {
            orgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(record.get(record.getValues().containsKey("org") ? "org" : "orgid")));
        }
        return new ArrayList<>(orgIds);
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
