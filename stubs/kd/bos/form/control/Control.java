/* Stand-in for the host platform (kd.bos.*): a control of a form, known by its key. */
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
