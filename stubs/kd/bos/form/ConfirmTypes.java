/* Stand-in for the host platform (kd.bos.*): the kind of a confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
