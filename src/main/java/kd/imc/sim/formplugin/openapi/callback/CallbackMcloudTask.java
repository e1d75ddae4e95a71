/*
 * Scheduled task that re-runs callbacks listed in invsm_qr_callback_log. It selects log rows whose
 * callback_code is not "0000" and whose retry_times is at most 10, oldest retry counts first,
 * capped by SyncTGInvoiceTask.getQueryCount(). For each row it checks that the linked
 * sim_vatinvoice exists. Rows of bus type M_CLOUDE are passed, with the fully loaded invoice, to
 * CallbackMcloudUtil.dealInvoice2Mcloud. Only rows whose invoice is missing have retry_times
 * increased here.
 */
package kd.imc.sim.formplugin.openapi.callback;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.InvsmQrCallbackLogConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackMcloudUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

/**
 * <pre>
 * 定时任务：回调移动云定时任务
 * </pre>
 *
 */
public class CallbackMcloudTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(CallbackMcloudTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Rows stop being picked up once retry_times exceeds 10 or callback_code becomes "0000".
        QFilter filter = new QFilter("retry_times", "<=", 10);
        filter.and("callback_code", "!=", "0000");
        DynamicObject[] callbackMcloudLogs = BusinessDataServiceHelper.load(
                "invsm_qr_callback_log",
                PropertieUtil.getAllPropertiesSplitByComma("invsm_qr_callback_log"),
                filter.toArray(),
                String.format("%s asc, %s asc", "retry_times", "createdate"),
                SyncTGInvoiceTask.getQueryCount());
        if (logger.isInfoEnabled())
            logger.info(String.format("定时同步发票到移动云查询到%s条记录", callbackMcloudLogs.length));
        if (callbackMcloudLogs.length == 0) {
            return;
        }
        for (DynamicObject callbackLog : callbackMcloudLogs) {
            //发票Id
            long invId = callbackLog.getLong("vat_invoice_ids");
            if (logger.isInfoEnabled())
                logger.info(String.format("当前发票ID是：%s", invId));

            // An empty field list makes this a cheap existence check; the full invoice is loaded
            // again further down.
            DynamicObject vatInvObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "",
                    new QFilter("id", "=", invId).toArray());

            if (null == vatInvObj) {
                // Increasing retry_times for a missing invoice ensures the row leaves the filter
                // after it passes 10, instead of being retried forever.
                callbackLog.set("retry_times", (callbackLog.getInt("retry_times") + 1));
                ImcSaveServiceHelper.update(callbackLog);
                logger.info("发票为空，不回调");
                continue;
            }
            // Rows of any other bus type are skipped without changes, so they stay eligible on
            // later runs.
            if (InvsmQrCallbackLogConstant.BusTypeEnum.M_CLOUDE.getValue().equals(callbackLog.getString("bus_type"))) {
                // Reloads the invoice by primary key with all fields, because the first load
                // selected none.
                vatInvObj = BusinessDataServiceHelper.loadSingle(vatInvObj.getPkValue(), "sim_vatinvoice");
                CallbackMcloudUtil.dealInvoice2Mcloud(vatInvObj);
            }
        }
    }

}
