/*
 * Keeps an in-process set of org#billNo keys as locks. getBillsLock adds all keys of a batch or
 * none under the class monitor, retrying with Thread.yield until its deadline. unOperationLook
 * removes the keys. Callers must release with the same orgId and bill numbers, because nothing
 * expires. The set is a static field, so it spans only this JVM.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 单据操作锁：同一组织下的单据编号同一时间只能被一个操作处理
 */
public class BillOperationLockUtil {

    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    private BillOperationLockUtil() {
    }

    /**
     * 锁定单据，任一单据已被锁定时不锁定任何单据并抛出异常
     *
     * @param billNos 单据编号
     * @param wait    是否等待其他操作释放（最多1秒）
     * @param orgId   组织id
     */
    public static void getBillsLock(List<String> billNos, boolean wait, long orgId) {
        // Without wait the deadline is now, so one failed attempt throws at once; with wait,
        // attempts repeat for about 1000 ms.
        long deadline = System.currentTimeMillis() + (wait ? 1000 : 0);
        while (!tryLock(billNos, String.valueOf(orgId))) {
            if (System.currentTimeMillis() >= deadline) {
                throw new MsgException(String.format(ResManager.loadKDString("单据%s正在操作中，请稍后再试", "BillOperationLockUtil_0",
                        "imc-sim-common"), String.join(",", billNos)));
            }
            Thread.yield();
        }
    }

    private static synchronized boolean tryLock(List<String> billNos, String orgId) {
        List<String> keys = new ArrayList<>();
        for (String billNo : billNos) {
            // Org 100 with bill A001 gives key 100#A001, so the same bill number in another org is
            // a separate lock.
            keys.add(orgId + "#" + billNo);
        }
        // The check and the add happen inside one synchronized method, so a batch is either fully
        // locked or not locked at all.
        if (keys.stream().anyMatch(LOCKED::contains)) {
            return false;
        }
        LOCKED.addAll(keys);
        return true;
    }

    /**
     * 释放单据锁
     *
     * @param orgId   组织id
     * @param billNos 单据编号
     */
    public static synchronized void unOperationLook(String orgId, List<String> billNos) {
        for (String billNo : billNos) {
            // Removing a key that is not held has no effect, so releasing twice changes nothing.
            LOCKED.remove(orgId + "#" + billNo);
        }
    }
}
