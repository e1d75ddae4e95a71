/* Stand-in for the host platform (kd.bos.*): the source bills of a write-back. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterSaveSourceBillEventArgs {
    private final DynamicObject[] srcDataEntities;

    public AfterSaveSourceBillEventArgs(DynamicObject[] srcDataEntities) {
        this.srcDataEntities = srcDataEntities;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
