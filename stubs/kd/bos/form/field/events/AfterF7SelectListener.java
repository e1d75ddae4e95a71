/* Stand-in for the host platform (kd.bos.*): hears that a lookup of a base-data field was chosen. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
