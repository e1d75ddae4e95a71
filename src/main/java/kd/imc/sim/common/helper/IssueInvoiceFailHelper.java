/*
 * Adds and removes rows in sim_fail_auto_issue keyed by order number. A failed automatic issue
 * adds a row with the message, the code and the time. A successful all-electric issue in
 * IssueInvoiceService.doIssueInvoice deletes every row for that order.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 自动开票失败记录（sim_fail_auto_issue），由失败自动开票任务重新提交
 */
public class IssueInvoiceFailHelper {

    private IssueInvoiceFailHelper() {
    }

    /**
     * Each call inserts a new row, so repeated failures of one order leave several rows until
     * deleteFailAutoIssueRecords runs for it.
     */
    public static void createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_fail_auto_issue");
        record.set("orderno", invoice.getString("orderno"));
        record.set("errormsg", errorMsg);
        record.set("errorcode", errorCode);
        record.set("createdate", new Date());
        ImcSaveServiceHelper.save(record);
    }

    /** 发票开具成功后，该订单的失败记录不再重新提交 */
    public static void deleteFailAutoIssueRecords(String orderNo) {
        DeleteServiceHelper.delete("sim_fail_auto_issue", new QFilter("orderno", "=", orderNo).toArray());
    }
}
