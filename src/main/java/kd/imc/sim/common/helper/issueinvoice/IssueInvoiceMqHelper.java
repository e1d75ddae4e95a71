/*
 * Delegates to the static methods of DataRepairPlugin, so this helper and the data-repair submit
 * share one implementation of queue submission and lock keys.
 */
package kd.imc.sim.common.helper.issueinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.formplugin.invoice.DataRepairPlugin;

/**
 * 开票队列：发票置为已提交后按销方税号、设备分批把订单号推送到开票队列（与数据修复的提交开票为同一处理）
 */
public class IssueInvoiceMqHelper {

    private IssueInvoiceMqHelper() {
    }

    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        DataRepairPlugin.submitInvoice2MQ(invoices);
    }

    /** 同一销方税号、同一设备的开票锁 */
    public static String getIssueInvoiceLockKey(String salerTaxNo, String jqbh) {
        return DataRepairPlugin.getIssueInvoiceLockKey(salerTaxNo, jqbh);
    }
}
