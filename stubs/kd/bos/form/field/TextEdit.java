/*
 * Stand-in for the host platform (kd.bos.*): a field's editor. A view's default control, so it
 * extends Label (a field can be read as one); a click listener makes its clicks reach the plug-in.
 */
package kd.bos.form.field;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TextEdit extends Label {
    public TextEdit(String key) {
        super(key);
    }

    public void addClickListener(AbstractFormPlugin listener) {
        listener.addClickListeners(getKey());
    }
}
