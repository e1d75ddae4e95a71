/*
 * Stand-in for the host platform (kd.bos.*): opens a form or list with the plug-in registered for
 * it (form.<formId> in plugins.properties) and plays the host's events in order: registerListener,
 * setFilter (lists), the data (new, or pk=<id> loaded) with afterCreateNewData, afterBindData,
 * then each event given. click: reaches beforeClick and click of a listened control; item:
 * beforeItemClick and itemClick (of a list, or of a form once any toolbar listens), then the
 * item's operation when one is registered under its key; f7:<field>=<pk> is a lookup's choice.
 * param: and set: take text (a date when written as one), or true, false, null, {...} and [...] as JSON, param: a whole number as a long; set: gives a number to
 * a field that holds one; <field>#<row> names an entry row, else the row selected in its grid. A form's
 * operation runs the operation registered for (form, key) on its data, a list's on the selected
 * rows; formop.<formId>.<key>=new:<entry>|delete:<entry> adds a row to an entry or deletes its
 * selected rows instead. A KDException that an event throws is shown to the user (exceptions).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Forms {
    private final String formId;
    private final AbstractFormPlugin plugin;
    private final IFormView view;
    private final JSONObject operations = new JSONObject(new LinkedHashMap<>());

    public Forms(String formId) {
        this.formId = formId;
        this.plugin = (AbstractFormPlugin) Plugins.create("form." + formId);
        if (plugin == null) {
            throw new IllegalArgumentException("no plug-in is registered for form " + formId);
        }
        this.view = plugin.getView();
        view.getFormShowParameter().setFormId(formId);
        view.setOperations(this::operate);
    }

    /** Opens the form (param:<key>=<json> sets a custom parameter, pk=<id> loads a bill) and fires the events. */
    public JSONObject run(List<String> events) {
        Object pk = null;
        List<String> rest = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("param:")) {
                String[] pair = event.substring(6).split("=", 2);
                // A whole number is an id as a list passes it (a long), unless the form's opener passes texts (params.<formId>=text).
                boolean id = pair[1].matches("-?[1-9]\\d{0,17}|0") && !"text".equals(Plugins.property("params." + formId));
                view.getFormShowParameter().getCustomParams().put(pair[0], id ? Long.valueOf(pair[1]) : value(pair[1]));
            } else if (event.startsWith("pk=")) {
                pk = parse(event.substring(3));
            } else {
                rest.add(event);
            }
        }
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        plugin.registerListener(new EventObject(view));
        if (view instanceof IListView) {
            SetFilterEvent filter = new SetFilterEvent();
            ((AbstractListPlugin) plugin).setFilter(filter);
            out.put("rows", Arrays.stream(BusinessDataServiceHelper.load(formId, "id", filter.getCustomQFilters().toArray(new QFilter[0])))
                    .map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        } else {
            DynamicObject data = pk == null ? new DynamicObject(Plugins.table(formId)) : BusinessDataServiceHelper.loadSingle(pk, formId);
            IDataModel model = new IDataModel(data);
            model.addListener(plugin::propertyChanged);
            view.setModel(model);
            if (pk == null) {
                plugin.afterCreateNewData(new EventObject(view));
            }
        }
        plugin.afterBindData(new EventObject(view));
        for (String event : rest) {
            try {
                fire(event);
            } catch (KDException e) {
                view.add("exceptions", e.getMessage());
            }
        }
        out.put("view", view.getRecord());
        if (!operations.isEmpty()) {
            out.put("operations", operations);
        }
        if (!(view instanceof IListView)) {
            out.put("model", Store.toJson(view.getModel().getDataEntity()));
        }
        return out;
    }

    private void fire(String event) {
        String kind = event.substring(0, event.indexOf(':'));
        String body = event.substring(kind.length() + 1);
        String[] pair = body.split("=", 2);
        switch (kind) {
            case "set":
                String field = pair[0].split("#")[0];
                int row = pair[0].contains("#") ? Integer.parseInt(pair[0].split("#")[1]) : currentRow(field);
                Object value = value(pair[1]);
                boolean number = (row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row)) instanceof Number;
                view.getModel().setValue(field, number && value instanceof String ? new java.math.BigDecimal((String) value) : value, row);
                break;
            case "f7":
                f7(pair[0].split("#")[0], pair[0].contains("#") ? Integer.parseInt(pair[0].split("#")[1]) : -1, parse(pair[1]));
                break;
            case "item":
                BeforeItemClickEvent beforeItem = new BeforeItemClickEvent(view, body);
                if (!plugin.getItemClickListeners().isEmpty() || view instanceof IListView) {
                    plugin.beforeItemClick(beforeItem);
                    if (!beforeItem.isCancel()) {
                        plugin.itemClick(new ItemClickEvent(view, body));
                    }
                    if (!beforeItem.isCancel() && Plugins.property(Plugins.keyFor("op", formId, body)) != null) {
                        operate(body);
                    }
                }
                break;
            case "click":
                BeforeClickEvent before = new BeforeClickEvent(new Control(body));
                if (plugin.getClickListeners().contains(body)) {
                    plugin.beforeClick(before);
                    if (!before.isCancel()) {
                        plugin.click(new EventObject(new Control(body)));
                    }
                }
                break;
            case "op":
                operate(body);
                break;
            case "select":
                if (view instanceof IListView) {
                    for (String id : body.split(",")) {
                        ((IListView) view).getSelectedRows().add(new ListSelectedRow(Long.parseLong(id.trim())));
                    }
                } else {
                    ((EntryGrid) view.getControl(pair[0])).selectRows(Arrays.stream(pair[1].split(",")).mapToInt(Integer::parseInt).toArray());
                }
                break;
            case "closed":
                plugin.closedCallBack(new ClosedCallBackEvent(view, pair[0], returnData(parse(pair[1]))));
                break;
            case "confirm":
                plugin.confirmCallBack(new MessageBoxClosedEvent(view, pair[0], MessageBoxResult.valueOf(pair[1])));
                break;
            case "hyperlink":
                ((AbstractListPlugin) plugin).billListHyperLinkClick(new HyperLinkClickArgs(body));
                break;
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
    }

    /** A lookup of the base-data field (basedata.<formId>.<field> names its entity) chose the record with the key. */
    private void f7(String field, int row, Object pk) {
        BasedataEdit edit = view.getControl(field);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(before));
        if (before.isCancel()) {
            return;
        }
        String entity = Plugins.property("basedata." + formId + "." + field);
        view.getModel().setValue(field, entity == null ? pk : BusinessDataServiceHelper.loadSingle(pk, entity), row);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        edit.getAfterF7SelectListeners().forEach(listener -> listener.afterF7Select(new AfterF7SelectEvent(edit, rows)));
    }

    /** The current row of the entry that holds the field, or -1 for a header field. */
    private int currentRow(String field) {
        for (String entry : view.getControls().keySet()) {
            if (view.getControl(entry) instanceof EntryGrid && view.getModel().entry(entry).stream().anyMatch(row -> row.getValues().containsKey(field))) {
                int[] rows = ((EntryGrid) view.getControl(entry)).getSelectRows();
                return rows.length > 0 ? rows[0] : 0;
            }
        }
        return -1;
    }

    /** A list page returns its selected rows; a dialog returns its data (an object of the class "@type" names). */
    private static Object returnData(Object data) {
        if (data instanceof JSONObject && ((JSONObject) data).containsKey("@type")) {
            try {
                return ((JSONObject) data).toJavaObject(Class.forName(((JSONObject) data).getString("@type")));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (!(data instanceof JSONArray)) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : (JSONArray) data) {
            rows.add(new ListSelectedRow(((Number) id).longValue()));
        }
        return rows;
    }

    /** A value given as text: true, false, null, {...} and [...] are read as JSON. */
    private static Object value(String text) {
        return text.matches("true|false|null|\\{.*|\\[.*") ? parse(text) : Store.toValue(text);
    }

    private static Object parse(String value) {
        try {
            return value.isEmpty() ? "" : JSON.parse(value);
        } catch (RuntimeException e) {
            return value;
        }
    }

    private OperationResult operate(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (view instanceof IListView) {
            before.setListSelectedData(((IListView) view).getSelectedRows());
        }
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            operations.put(key, "cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.getErrors().add("cancelled");
            return cancelled;
        }
        OperationResult result = new OperationResult();
        String entryOperation = Plugins.property("formop." + formId + "." + key);
        if (entryOperation != null) {
            String entry = entryOperation.substring(entryOperation.indexOf(':') + 1);
            if (entryOperation.startsWith("new:")) {
                view.getModel().createNewEntryRow(entry);
            } else {
                view.getModel().deleteEntryRows(entry, ((EntryGrid) view.getControl(entry)).getSelectRows());
            }
        } else if (view instanceof IListView) {
            result = OperationServiceHelper.executeOperate(key, formId, ((IListView) view).getSelectedRows().getPrimaryKeyValues(), OperateOption.create());
        } else {
            result = OperationServiceHelper.executeOperate(key, formId, new DynamicObject[] {view.getModel().getDataEntity()}, OperateOption.create());
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result));
        operations.put(key, result);
        return result;
    }
}
