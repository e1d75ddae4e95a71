/*
 * Settles invoices that were submitted asynchronously by asking the issuing channel for each one's
 * result. handlerInvoice sends one query-by-order request per async record, using the record's
 * government order number and seller tax number. A failed response only raises querycount. A
 * successful one writes the returned number and time onto every sim_vatinvoice with the record's
 * order number and marks them issued, then deletes the order's failed auto-issue records and the
 * async record. Each instance holds only the channel code it sends.
 */
package kd.imc.sim.async;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;

/**
 * 异步开票结果处理：以税局订单号向渠道查询开票结果，已开具的回写发票号码、开票时间并置为开票成功，删除异步记录；未查到的查询次数加1
 */
public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    /**
     * Sent as issueChannel in every request; it is the only thing that differs between handler
     * instances.
     */
    private final String issueChannel;

    protected AbstractAsyncIssueHandler(String issueChannel) {
        this.issueChannel = issueChannel;
    }

    /** 开票渠道（lqpt、hbhx、ly、rpa）的处理器 */
    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel) {
        // The class declares no abstract methods, so an empty anonymous subclass is enough; each
        // call makes a new instance.
        return new AbstractAsyncIssueHandler(issueChannel) {
        };
    }

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        for (DynamicObject asyncInvoice : asyncInvoices) {
            JSONObject request = new JSONObject();
            request.put("request_path", AllEleInterfaceTypeEnum.QUERY_INVOICE_BY_ORDERNO.getRequestPath());
            request.put("issueChannel", issueChannel);
            request.put("serialNo", asyncInvoice.getString("govorderno"));
            AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(asyncInvoice.getString("salertaxno"), request, JSONObject.class);
            if (!response.getSuccess()) {
                // For example a querycount of 2 is saved as 3, and the record is kept so it is
                // queried again on a later run.
                asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
                ImcSaveServiceHelper.update(new DynamicObject[] {asyncInvoice});
                continue;
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "invoiceno,issuetime,issuestatus,result",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            for (DynamicObject invoice : invoices) {
                invoice.set("invoiceno", response.getData().getString("invoiceno"));
                invoice.set("issuetime", DateUtils.stringToDate(response.getData().getString("issuetime"), "yyyy-MM-dd HH:mm:ss"));
                invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
                invoice.set("result", "");
            }
            // The deletes come after the invoices are saved, so if this update throws, the async
            // record remains for another attempt. When no sim_vatinvoice matches the order number,
            // the async record is still deleted.
            ImcSaveServiceHelper.update(invoices);
            IssueInvoiceFailHelper.deleteFailAutoIssueRecords(asyncInvoice.getString("orderno"));
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("id", "=", asyncInvoice.getPkValue()).toArray());
        }
    }
}
