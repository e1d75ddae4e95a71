/*
 * Scheduled task that finds gift receipt records in state "1" whose expiring date falls within the
 * current day and sets all of them to state "4" in one batch update. A distributed lock named
 * after the class stops runs from overlapping. A runner that cannot get the lock within one second
 * returns without doing any work.
 */
package kd.imc.sim.schedule.giftreceipt;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;

public class GiftReceiptTask  extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LyServerInvoiceHelper.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The lock is released by try-with-resources when the block exits, including on the early
        // returns below.
        try (DLock lock = DLock.create(GiftReceiptTask.class.getName())) {
            if (!lock.tryLock(1000L)) {
                return;
            }

            Date today = new Date();
            // The window is from midnight today up to, but not including, midnight tomorrow, so a
            // receipt expiring at any time today matches; a run at 15:00 still covers 00:00 of
            // that day onward.
            QFilter qFilter = new QFilter("receiptstate", "=", "1")
                    .and("expiringdate", ">=", DateUtils.trunc(today))
                    .and("expiringdate", "<", DateUtils.trunc(DateUtils.addDay(today, 1)));
            // Only the state field is loaded, since it is the only field the update below writes.
            DynamicObject[] giftReceipts = BusinessDataServiceHelper.load("sim_gift_receipt", "receiptstate", qFilter.toArray());

            if (giftReceipts.length == 0) {
                return;
            }


            try {
                LOGGER.info(String.format("GiftReceiptTask valid size: %d", giftReceipts.length));
                for (DynamicObject giftReceipt : giftReceipts) {
                    giftReceipt.set("receiptstate", "4");
                }
                ImcSaveServiceHelper.update(giftReceipts);

            } catch (Exception e) {
                // A failed update is logged and not rethrown, so the scheduler sees the run as
                // finished normally.
                LOGGER.error("GiftReceiptTask error ", e);
            }
        }
    }
}
