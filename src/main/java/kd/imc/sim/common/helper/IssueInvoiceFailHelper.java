package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 自动开票失败记录（sim_fail_auto_issue），由失败自动开票任务重新提交
 */
public class IssueInvoiceFailHelper {

    private IssueInvoiceFailHelper() {
    }

    public static void createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_fail_auto_issue");
        record.set("orderno", invoice.getString("orderno"));
        record.set("errormsg", errorMsg);
        record.set("errorcode", errorCode);
        record.set("createdate", new Date());
        ImcSaveServiceHelper.save(record);
    }
}
