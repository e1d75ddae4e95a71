/* Stand-in for the host platform (kd.bos.*): a transaction; a rollback puts the store back as it was at the start. */
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> start = Store.backup();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(start);
        }
    }
}
