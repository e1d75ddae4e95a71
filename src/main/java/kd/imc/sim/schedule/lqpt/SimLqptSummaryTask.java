/*
 * Scheduled task that builds a monthly invoice summary for each enterprise whose issue channel is
 * "2". It skips any enterprise that already has a status-"1" summary in the period. For the rest,
 * it sums invoices of issue source "13" issued from the first day of the month containing
 * yesterday up to midnight of the reference day. Positive amounts count as blue and all others as
 * red. The new summaries replace that period's non-"1" summaries for the same enterprises, which
 * are deleted first and then saved. On the first day of a month, the task also runs the
 * summary_confirm operation on last month's summaries that are not in status "1".
 */
package kd.imc.sim.schedule.lqpt;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企平台业务汇总定时任务
 *
 **/
public class SimLqptSummaryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(SimLqptSummaryTask.class);

    @SuppressWarnings("Duplicates")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> parameters) throws KDException {

        // The number field serves as the seller tax number that invoices are matched on; the role
        // is copied into each summary.
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                String.join(",", "number", "enterpriserole"),
                new QFilter("issuechannel", "=", "2").toArray());

        if (epInfos.length == 0) {
            if (logger.isInfoEnabled()) {
                logger.info("未查询到开票通道为乐企的企业，无需汇总计算");
            }
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("开始执行乐企汇总定时任务");
        }

        // 获取是否配置汇总日期参数值，用作汇总统计
        Date today;
        // A non-blank configured value replaces the current date as the reference day, so a past
        // period can be summarized. A blank or missing value falls back to now.
        String summaryDay = ImcConfigUtil.getValue("bdm_lqpt", "summary_day");
        if (StringUtils.isNotBlank(summaryDay)) {
            today = DateUtils.handleDate(summaryDay);
        } else {
            today = new Date();
        }

        logger.info(String.format("开始查询%s的汇总数据", DateUtils.format(today, "yyyy-MM")));

        // The period starts on the first day of the month containing the day before the reference
        // day. A reference of 1 March gives 1 Feb up to 1 March exclusive, and 15 March gives 1
        // March up to 15 March exclusive.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.addDay(today, -1));
        QFilter summaryQfilter = new QFilter("issuetime", ">=", firstDayOfMonth)
                .and("issuetime", "<", DateUtils.trunc(today))
                .and("issuesource", "=", "13");
        String selectField = String.join(",", "invoiceamount", "totaltax");

        // The map is keyed by enterprise primary key, so each enterprise gets at most one summary
        // per run; its key set also limits the delete below.
        Map<Object, DynamicObject> summaryMap = new HashMap<>(epInfos.length);
        for (DynamicObject epInfo : epInfos) {
            String taxNo = epInfo.getString("number");

            // 当存在状态为已确认的汇总数据，直接跳过
            QFilter qFilter = new QFilter("epinfo", "=", epInfo.getPkValue())
                    .and("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("summarystatus", "=", "1");
            // An enterprise that already has a status-"1" summary in the period gets no new
            // summary and is left out of the delete.
            if(QueryServiceHelper.exists("sim_lqpt_summary", qFilter.toArray())) {
                logger.info(String.format("税号%s存在已确认的汇总数据", epInfo.getString("number")));
                continue;
            }

            qFilter = new QFilter("salertaxno", "=", taxNo);
            // The tax-number filter and the period filter are combined. The DataSet is closed by
            // try-with-resources.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(SimLqptSummaryTask.class + taxNo,
                    "sim_vatinvoice", selectField, new QFilter[]{qFilter, summaryQfilter}, null)) {
                int blueNum = 0;
                int redNum = 0;
                BigDecimal blueAmount = BigDecimal.ZERO;
                BigDecimal blueTax = BigDecimal.ZERO;
                BigDecimal redAmount = BigDecimal.ZERO;
                BigDecimal redTax = BigDecimal.ZERO;
                if (!dataSet.isEmpty()) {
                    for (Row row : dataSet) {
                        // Each value is rounded to two places, half up, before it is added, so the
                        // totals are sums of rounded values.
                        BigDecimal invoiceAmount = row.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal totalTax = row.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP);
                        // A rounded amount above zero counts as blue; zero or negative counts as
                        // red, so 0.004 rounds to 0.00 and lands in red.
                        if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            blueNum++;
                            blueAmount = blueAmount.add(invoiceAmount);
                            blueTax = blueTax.add(totalTax);
                        } else {
                            redNum++;
                            redAmount = redAmount.add(invoiceAmount);
                            redTax = redTax.add(totalTax);
                        }
                    }
                }

                // A summary is built even when no invoice matches, with zero counts and amounts,
                // so every enterprise not skipped gets a status-"0" row.
                DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
                summary.set("epinfo", epInfo.getPkValue());
                summary.set("summarymonth", firstDayOfMonth);
                summary.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(taxNo).getPkValue());
                summary.set("enterpriserole", epInfo.getString("enterpriserole"));
                summary.set("bluenum", blueNum);
                summary.set("blueamount", blueAmount);
                summary.set("bluetax", blueTax);
                summary.set("rednum", redNum);
                summary.set("redamount", redAmount);
                summary.set("redtax", redTax);
                summary.set("summarystatus", "0");
                summaryMap.put(epInfo.getPkValue(), summary);
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("乐企汇总定时任务执行结束，统计企业数量:" + summaryMap.size());
        }

        // 统计完成后，先删除状态非已确认的汇总数据，再进行新增
        if (!summaryMap.isEmpty()) {
            // Only non-"1" rows of the enterprises summarized in this run are deleted. The save
            // then inserts fresh rows, so repeated runs within a period replace earlier
            // unconfirmed summaries instead of adding to them.
            QFilter qFilter = new QFilter("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("epinfo", "in", summaryMap.keySet())
                    .and("summarystatus", "!=", "1");
            DeleteServiceHelper.delete("sim_lqpt_summary", qFilter.toArray());

            ImcSaveServiceHelper.save(summaryMap.values().toArray(new DynamicObject[0]));
        }

        // 每月第一天将上月未确认的汇总数据全部确认
        int dayOfMonth = LocalDate.now().getDayOfMonth();
        if (dayOfMonth == 1) {
            // The range covers the previous month's dates as returned by DateUtils. Summaries
            // written by this task carry a first-of-month date, which falls inside that range.
            Date preMonth = DateUtils.addMonth(new Date(), -1);
            Date preMonthFirstDay = DateUtils.getFirstDateOfMonth(preMonth);
            Date preMonthLastDay = DateUtils.getLastDateOfMonth(preMonth);
            QFilter qFilter = new QFilter("summarymonth", ">=", preMonthFirstDay)
                    .and("summarymonth", "<", preMonthLastDay)
                    .and("summarystatus", "!=", "1");
            // The operation receives the loaded objects; when none match, it gets an empty array.
            DynamicObject[] summaryArr = BusinessDataServiceHelper.load("sim_lqpt_summary", PropertieUtil.getAllPropertiesSplitByComma("sim_lqpt_summary"), qFilter.toArray());
            OperationServiceHelper.executeOperate("summary_confirm", "sim_lqpt_summary", summaryArr, null);
        }
    }
}
