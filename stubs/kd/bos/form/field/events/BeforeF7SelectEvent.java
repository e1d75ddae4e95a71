/* Stand-in for the host platform (kd.bos.*): a lookup of a base-data field is about to open. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
