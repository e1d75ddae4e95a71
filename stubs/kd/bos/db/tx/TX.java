/* Stand-in for the host platform (kd.bos.*): transactions over the in-memory store. */
package kd.bos.db.tx;

public class TX {
    /** A new transaction: what it changed is undone at close if it was marked for rollback. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
