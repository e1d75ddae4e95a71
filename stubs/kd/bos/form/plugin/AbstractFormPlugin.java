/* Stand-in for the host platform (kd.bos.*): the base of form plug-ins, bound to its view. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin {
    private final IFormView view = new IFormView();

    public IFormView getView() {
        return view;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
