/* Stand-in for the host platform (kd.bos.*): a base-data field's editor; its F7 (lookup) selections reach the listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends TextEdit {
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterListeners;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeListeners;
    }
}
