/*
 * Reports whether an invoice still has an asynchronous issue record. The lookup uses the invoice's
 * order number in sim_async_issue_invoice, so invoices that share an order number share the
 * answer.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量开票控制
 */
public class BatchInvoiceControl {

    private BatchInvoiceControl() {
    }

    /** 发票是否已提交渠道异步开具、结果未回（有异步开票记录） */
    public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
        return QueryServiceHelper.exists("sim_async_issue_invoice", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
    }
}
