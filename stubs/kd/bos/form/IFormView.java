/*
 * Stand-in for the host platform (kd.bos.*): the view of an open form. It holds the form's data
 * model and controls, and records what a plug-in asks of it (notifications, URLs opened, forms shown, confirms,
 * data returned to the parent, closing, invoked operations, fields enabled or shown) for the start
 * to print.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.field.BasedataEdit;

public class IFormView {
    private final Map<String, Object> record = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Object> states = new LinkedHashMap<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private IDataModel model = new IDataModel(new DynamicObject(""));
    private Function<String, OperationResult> operations = key -> new OperationResult();

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** How the host runs an operation that the plug-in invokes on the view. */
    public void setOperations(Function<String, OperationResult> operations) {
        this.operations = operations;
    }

    /** The control with the key: a grid for an entry or sub-entry of the model, else a field editor (also a label). */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> model.isEntry(k) ? new EntryGrid(k, model)
                : model.isSubEntry(k) ? new SubEntryGrid(k, model) : new BasedataEdit(k));
    }

    /** Records fields (or, given a row, entry fields of that row) made editable or not. */
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put("enable " + key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            states.put("enable " + key + "#" + row, enable);
        }
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            states.put("visible " + key, visible);
        }
    }

    public void updateView(String key) {
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public void openUrl(String url) {
        add("openedUrls", url);
    }

    public void showSuccessNotification(String message) {
        add("notifications", "success: " + message);
    }

    public void showTipNotification(String message) {
        add("notifications", "tip: " + message);
    }

    public void showTipNotification(String message, int milliseconds) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        add("notifications", "error: " + message);
    }

    public void showForm(FormShowParameter parameter) {
        add("shownForms", JSON.toJSON(parameter));
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("message", message);
        confirm.put("callBackId", listener.getCallBackId());
        Map<String, String> buttons = new LinkedHashMap<>();
        buttonNames.forEach((value, name) -> buttons.put(String.valueOf(value), name));
        confirm.put("buttons", buttons);
        add("confirms", confirm);
    }

    public void returnDataToParent(Object data) {
        record.put("returnedData", data);
    }

    public void close() {
        record.put("closed", true);
    }

    /** Operations the plug-in invoked on the view, by key; the host runs each. */
    public OperationResult invokeOperation(String operationKey) {
        add("invokedOperations", operationKey);
        return operations.apply(operationKey);
    }

    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return invokeOperation(operationKey);
    }

    @SuppressWarnings("unchecked")
    public void add(String kind, Object entry) {
        ((List<Object>) record.computeIfAbsent(kind, k -> new ArrayList<>())).add(entry);
    }

    /** What the plug-in asked of the view, for the start to print. */
    public Map<String, Object> getRecord() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.putAll(record);
        out.putAll(states);
        controls.forEach((key, control) -> {
            if (control instanceof Label && ((Label) control).getText() != null) {
                out.put("label " + key, ((Label) control).getText());
            }
        });
        return out;
    }
}
