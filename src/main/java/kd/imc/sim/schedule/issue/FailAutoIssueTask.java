/*
 * Scheduled task that resubmits invoices listed in failed-auto-issue records created during the
 * last seven days. It reads a limited batch of those records oldest first and loads the VAT
 * invoices whose order numbers match. It then groups the invoices by organization id and invoice
 * type and sends each group to the message queue in one submit call. A distributed lock keeps runs
 * from overlapping. Errors raised after the record query are logged rather than thrown.
 */
package kd.imc.sim.schedule.issue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

public class FailAutoIssueTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LyServerInvoiceHelper.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try (DLock lock = DLock.create(FailAutoIssueTask.class.getName())) {
            if (!lock.tryLock(1000L)) {
                return;
            }
            // The cutoff is now minus seven days with the time of day kept, so a run at 10:00
            // includes records created from 10:00 seven days earlier.
            QFilter qFilter = new QFilter("createdate", ">=", DateUtils.addDay(new Date(), -7));
            // Records are sorted by create date ascending, and the row limit comes from
            // SyncTGInvoiceTask, so the oldest records are taken first when more exist than one
            // run handles.
            DynamicObject[] failRecords = BusinessDataServiceHelper.load("sim_fail_auto_issue", "orderno", qFilter.toArray(),
                    String.format("%s asc", "createdate"), SyncTGInvoiceTask.getQueryCount());

            if (failRecords.length == 0) {
                return;
            }


            try {
                LOGGER.info(String.format("IssueFailAutoIssueTask issue size: %d", failRecords.length));
                // Invoices are matched on order number, leaving out those already issued. An order
                // with several invoices yields all of them, and an order with no invoice yields nothing.
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        String.join(",", "issuestatus", "result",  "id", "invoiceamount", "salertaxno", "jqbh", "orderno", "orgid", "invoicetype", "issuesource"),
                        OrgHelper.getIdFilter(Arrays.stream(failRecords).map(failRecord -> failRecord.getString("orderno")).collect(Collectors.toList()), "orderno")
                                .and("issuestatus", "!=", IssueStatusEnum.ok.getCode()).toArray());

                // The key joins org id and invoice type with a separator; org 1001 and type "08"
                // give "1001!!!!08". Each queue call therefore carries invoices of a single org
                // and type.
                Map<String, List<DynamicObject>> invoiceTypeGroup = Arrays.stream(invoices).collect(Collectors.groupingBy(k ->
                         DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid")) + "!!!!" +  k.getString("invoicetype")));

                invoiceTypeGroup.forEach((k,list) -> {
                    IssueInvoiceMqHelper.submitInvoice2MQ(list.toArray(new DynamicObject[0]));
                });
            } catch (Exception e) {
                LOGGER.error("IssueFailAutoIssueTask error ", e);
            }
        }

    }
}
