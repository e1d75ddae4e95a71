/* Stand-in for the host platform (kd.bos.*): a plug-in of the write-back into source bills. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
