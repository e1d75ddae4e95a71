/* Stand-in for the host platform (kd.bos.*): the base of form plug-ins, bound to its view and the view's model. */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin {
    private IFormView view = new IFormView();
    private final Set<String> clickListeners = new LinkedHashSet<>();
    private final Set<String> itemClickListeners = new LinkedHashSet<>();
    private final IPageCache pageCache = new IPageCache();

    public IFormView getView() {
        return view;
    }

    protected void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The controls whose clicks reach click. */
    public Set<String> getClickListeners() {
        return clickListeners;
    }

    public void addClickListeners(String... keys) {
        clickListeners.addAll(java.util.Arrays.asList(keys));
    }

    /** The toolbars whose items reach itemClick. */
    public Set<String> getItemClickListeners() {
        return itemClickListeners;
    }

    public void addItemClickListeners(String... keys) {
        itemClickListeners.addAll(java.util.Arrays.asList(keys));
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }
}
