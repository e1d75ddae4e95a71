/* Stand-in for the host platform (kd.bos.*): the options of an operation. */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
