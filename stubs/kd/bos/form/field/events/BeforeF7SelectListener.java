/* Stand-in for the host platform (kd.bos.*): hears that a lookup of a base-data field is about to open; it may cancel it. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
