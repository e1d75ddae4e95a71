/*
 * Consumes a batch of order numbers and issues the matching not-yet-issued sim_vatinvoice records
 * one by one. The org of the first order supplies the stop-on-error flag and sort field through
 * getOrderByAndErrorContinue. getOrgId may poll through isRecursionQuery, which counts attempts in
 * cache under "SimConsumer"+messageId; issueInvoice clears that entry afterwards. Synchronous
 * electronic, paper or Ly-server batches take a distributed lock per seller tax number and jqbh,
 * and each invoice also takes a per-orderno lock. updateErrorInvoice records per-invoice failures,
 * and the message is acked in the final block once invoices were loaded.
 */
package kd.imc.sim.mq.consumer.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.CallbackMcloudUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 消费开票
 **/
public class IssueVatInvoiceServiceImpl extends AbstractIssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueVatInvoiceServiceImpl.class);


    @Override
    public void issueInvoice(Object message, String messageId, boolean resend, MessageAcker ack) {
        // The message must be an ArrayList of order numbers; anything else fails this cast before
        // any ack is sent.
        @SuppressWarnings("unchecked")
        ArrayList<String> orderNoList = (ArrayList<String>) message;
        //批量消费topic，由于是前置又要区分电子发票，所以先获取到orgid的第一条去获取orgid
        long orgId = getOrgId(orderNoList, ack, messageId);
        //后续的所有都不会再重新消费
        CacheHelper.remove("SimConsumer" + messageId);
        // A zero orgId means no org was resolved; any discard has already happened inside getOrgId
        // or isRecursionQuery, so nothing more is done here.
        if (orgId == 0L) {
            return;
        }
        // 获取是否错误暂停
        Pair<Boolean, String> pair = getOrderByAndErrorContinue(orgId);
        // Unless the configured sort is billno, billno is added to it: splitorder becomes "billno
        // asc, splitorder asc", and any other field F becomes "F asc, billno asc".
        if (!"billno".equals(pair.getRight())) {
            if ("splitorder".equals(pair.getRight())) {
                pair = Pair.of(pair.getLeft(), String.format("%s asc, %s asc",
                        "billno", pair.getValue()));
            } else {
                pair = Pair.of(pair.getLeft(), String.format("%s asc, %s asc",
                        pair.getValue(), "billno"));
            }
        }
        // Only invoices of the listed orders that are not yet issued are loaded, with just the
        // fields needed to choose the lock; each one is reloaded in full inside the loop.
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",","salertaxno","jqbh","invoicetype","issuesource", "orderno", "issuestatus", "result"),
                new QFilter("orderno", "in", orderNoList.toArray())
                        .and("issuestatus", "!=", IssueStatusEnum.ok.getCode())
                        .toArray(), pair.getRight());

        // Nothing is left to issue, so the message is discarded; this return comes before the try,
        // so no ack is sent.
        if (invoiceList.length == 0) {
            ack.discard(messageId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.error("SimConsumer 未查询到非开票成功的数据：orderno--：" + message);
            }

            return;
        }
        //锁
        DLock lock = null;
        try {
            // The type and issuing source of the first invoice decide the locking for the whole
            // batch.
            String invoiceType = invoiceList[0].getString("invoicetype");
            // Synchronous electronic issuing applies only when the SimConsumer config key
            // ele_sync_invoice is "1" and the first invoice is an electronic normal or special
            // invoice.
            boolean isEleInvoiceSyncIssue = "1".equals(ImcConfigUtil.getValue("SimConsumer", "ele_sync_invoice")) &&(
                    InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                            || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType));

            //启用电子发票同步开票、纸票、筑水设备需要加锁(针对同一设备)
            if(isEleInvoiceSyncIssue|| InvoiceUtils.isPaperInvoice(invoiceType)
                    || EquipmentType.isLyServer(invoiceList[0].getString("issuesource"))) {
                // The key is built from the seller tax number and jqbh, so batches for the same
                // device wait on each other. After 5 s without the lock, the message is discarded
                // and republished to imc.sim.sim_queue, which places it at the end of the queue.
                String lockKey = IssueInvoiceMqHelper.getIssueInvoiceLockKey(invoiceList[0].getString("salertaxno"), invoiceList[0].getString("jqbh"));
                lock = DLock.create(lockKey);
                try {
                    boolean isLock = lock.tryLock(5000L);
                    if (!isLock) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("没有获取到锁，拒绝消息" + message);
                        }
                        ack.discard(messageId);
                        //未获取到锁优先回到队列中，放入队列结尾
                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", message);
                        return;
                    }
                } catch (Exception e) {
                    // An error while locking is handled like a timeout: discard and republish.
                    // These returns still run the outer finally, which also acks the messageId.
                    ack.discard(messageId);
                    MqPublishUtils.publish("imc", "imc.sim.sim_queue", message);
                    return;
                }
            }
            // Invoices skipped because an earlier one failed collect here; they are saved and
            // reported together after the loop.
            List<DynamicObject> preIssueErrorInvoiceList = new ArrayList<>();

            // These flags carry state from earlier invoices to later ones. preErrorMsg holds the
            // last error text, which is quoted in skip messages, and isUnderWay disables the skip
            // rule once any invoice has been submitted asynchronously.
            boolean issueError = false;
            boolean isUnderWay = false;
            String preErrorMsg = "";
            for (DynamicObject iv : invoiceList) {
                DLock issueLock = null;
                try {
                    // 发票不存在，或是状态值不是待开票则不执行开票流程
                    issueLock=DLock.create("imc_doIssueInvoice_"+iv.getString("orderno"));
                    // The per-orderno lock is tried without waiting; if it is already held, the
                    // invoice is skipped.
                    if (!issueLock.tryLock()){
                        continue;
                    }
                    // Reloading the full record gives its current status, which may have changed
                    // since the batch query, so invoices already issued are skipped.
                    iv = BusinessDataServiceHelper.loadSingle(iv.getPkValue(), "sim_vatinvoice");
                    if (IssueStatusEnum.ok.getCode().equals(iv.getString("issuestatus"))) {
                        continue;
                    }

                    // Invoices that BatchInvoiceControl.checkAsyncInvoiceIssuing reports as
                    // issuing asynchronously are left untouched.
                    if (BatchInvoiceControl.checkAsyncInvoiceIssuing(iv)) {
                        continue;
                    }

                    // Skip rule: after a failure in a paper batch, when the org does not continue
                    // on error (left of pair is false) and nothing is underway, the invoice is
                    // marked failed with the earlier message and is not sent.
                    if (issueError && InvoiceUtils.isPaperInvoice(invoiceType) && !pair.getLeft() && !isUnderWay) {// 开票失败且 为纸票，暂停执行
                        iv.set("issuestatus", IssueStatusEnum.failed.getCode());// 更新结果为失败
                        iv.set("result", String.format(ResManager.loadKDString("批量开票前置存在开票失败: %s", "IssueVatInvoiceServiceImpl_2", "imc-sim-formplugin"), preErrorMsg));// 提示错误来源
                        preIssueErrorInvoiceList.add(iv);
                        continue;
                    }
                    // The underway status is saved while the per-order lock is held, and the lock
                    // is released before the issuing call.
                    iv.set("issuestatus", IssueStatusEnum.underway.getCode());
                    ImcSaveServiceHelper.update(iv);
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("SimConsumer-开始进行开票orderno" + iv.getString("orderno"));
                    }
                    issueLock.unlock();
                    //这里是其他发票异步提交，再任务去查询结果
                    MsgResponse msgResponse=IssueInvoiceService.doIssueInvoice(iv);

                    // SUBMITED means the request was accepted asynchronously: updateErrorInvoice
                    // keeps the invoice underway and isUnderWay is set. Any other non-success code
                    // marks the invoice failed. Both cases set issueError and preErrorMsg.
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        if (ErrorType.SUBMITED.getCode().equals(msgResponse.getErrorCode())) {
                            LOGGER.info(String.format("SimConsumer异步提交开票请求_%s, ErrorMsg: %s", iv.getString("orderno"), msgResponse.getErrorMsg()));
                            isUnderWay = true;
                        } else {
                            LOGGER.info(String.format("SimConsumer开票失败_%s, ErrorMsg: %s", iv.getString("orderno"),  msgResponse.getErrorMsg()));
                        }
                        updateErrorInvoice(iv, msgResponse.getErrorMsg(), msgResponse.getErrorCode());
                        preErrorMsg = msgResponse.getErrorMsg();
                        issueError = true;
                    }
                } catch (Exception e) {
                    // An exception for one invoice marks only that invoice failed with the
                    // exception text, which later skipped invoices quote, and the loop goes on.
                    issueError = true;
                    preErrorMsg = e.getMessage();
                    LOGGER.error("SimConsumer Exception：" + e.getMessage(), e);
                    updateErrorInvoice(iv, e.getMessage(), ErrorType.FAIL.getCode());
                }finally {
                    if(issueLock!=null) {
                        issueLock.unlock();
                    }
                }
                try {
                    // Once something is underway and the cache has no run marker for
                    // SyncTGInvoiceTask, the task runs inline to query results. This check repeats
                    // after every invoice, and its errors are ignored so the batch continues.
                    if (isUnderWay && StringUtils.isBlank(CacheHelper.get(SyncTGInvoiceTask.class.getName() + "run"))) {
                        new SyncTGInvoiceTask().execute(RequestContext.get(), new HashMap<>(1));
                    }
                } catch (Exception ignored) {
                }
            }

            // Each skipped invoice is saved as failed and gets an error callback for the
            // invoice-open interface and an auto-issue failure record, all quoting the last error
            // message.
            if (!CollectionUtils.isEmpty(preIssueErrorInvoiceList)) { // 保存为失败
                ImcSaveServiceHelper.save(preIssueErrorInvoiceList);
                for (DynamicObject errorVat : preIssueErrorInvoiceList) {
                    CallbackHelperUtil.sendErrorCallbackMessage(String.format(ResManager.loadKDString("批量开票前置存在开票失败: %s", "IssueVatInvoiceServiceImpl_2", "imc-sim-formplugin"), preErrorMsg),
                            errorVat, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
                    //自动开票前置异常处理方式为 继续开票 和 其他类型（默认都用主流程）使用同一种处理方式
                    IssueInvoiceFailHelper.createFailAutoIssueRecord(errorVat, String.format(ResManager.loadKDString("批量开票前置存在开票失败: %s", "IssueVatInvoiceServiceImpl_2", "imc-sim-formplugin"), preErrorMsg), ErrorType.FAIL.getCode());
                }
            }
        } catch (Exception e) {
            // A failure outside the per-invoice handling marks every loaded invoice that is not
            // issued by now failed, with the exception text cut by GBKUtils.cutGBKString to 200,
            // and saves them.
            LOGGER.error("SimConsumer 开票异常", e);
            List<DynamicObject> failedInvoiceList = new ArrayList<>(invoiceList.length);
            // 更新发票状态为开票失败
            for (DynamicObject invoiceDynamicObject : invoiceList) {
                if (IssueStatusEnum.ok.getCode().equals(BusinessDataServiceHelper.loadSingle(invoiceDynamicObject.getPkValue(),
                        "sim_vatinvoice", "issuestatus").getString("issuestatus"))) {
                    continue;
                }
                invoiceDynamicObject.set("issuestatus", IssueStatusEnum.getCode(ResManager.loadKDString("开票失败",
                        "IssueVatInvoiceServiceImpl_7", "imc-sim-formplugin")));
                invoiceDynamicObject.set("result", GBKUtils.cutGBKString(e.getMessage(),200));
                failedInvoiceList.add(invoiceDynamicObject);
            }
            SaveServiceHelper.save(failedInvoiceList.toArray(new DynamicObject[0]));
        }finally {
            // The message is acked on every path that entered the try, and the device lock, if one
            // was created, is released afterwards.
            ack.ack(messageId);
            if (lock != null) {
                lock.unlock();
            }
        }
    }





    /**
     * 获取orgid
     */
    private long getOrgId(ArrayList<String> orderNoList, MessageAcker ack, String messageId) {
        // An empty order list is discarded and yields 0.
        if (CollectionUtils.isEmpty(orderNoList)) {
            ack.discard(messageId);
            return 0;
        }
        // Only the first order number is looked up, and its org stands for the whole batch.
        DynamicObject firstInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "orgid",
                    new QFilter("orderno", "=", orderNoList.get(0)).toArray());
        // A missing invoice or a zero org may mean the record is not stored yet, so the lookup
        // goes to isRecursionQuery, which may wait and call getOrgId again.
        if (firstInvoice == null || DynamicObjectUtil.getDynamicObjectLongValue(firstInvoice.getDynamicObject("orgid")) == 0L) {
            LOGGER.error("MQ查询发票为空_"+orderNoList.get(0));
            //为空时，支持开票信息先入库但是更新丢失时，队列消费任务优先起来了，后面主流程持续更新到库
            //设置递归查询orgid，最多重试三次
           return isRecursionQuery(orderNoList, ack, messageId);
        } else {
         return DynamicObjectUtil.getDynamicObjectLongValue(firstInvoice.getDynamicObject("orgid"));
        }
    }

    /**
     * 判断是否需要重新查询
     */
    private long isRecursionQuery(ArrayList<String> orderNoList, MessageAcker ack, String messageId) {
       // Retrying requires the SimConsumer config key recursionQuery to be "1"; otherwise the
       // message is discarded and 0 is returned.
       String recursionQuery = ImcConfigUtil.getValue("SimConsumer", "recursionQuery");
       if(!"1".equals(recursionQuery)){
           ack.discard(messageId);
           return 0;
       }
        // The attempt count lives in cache so it survives the calls between these two methods.
        // Counts 0, 1 and 2 each sleep 3 s, store count+1 and retry, which allows at most three
        // retries, about 9 s, before the message is discarded and 0 is returned. Example: the first miss reads a blank count as
        // 0, sleeps, stores 1 and queries again.
        String queryCount = CacheHelper.get("SimConsumer" + messageId);
        int count = StringUtils.isBlank(queryCount) ? 0 : Integer.parseInt(queryCount);
        if(count < 3){
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
            CacheHelper.put("SimConsumer" + messageId, String.valueOf(count + 1));
            return getOrgId(orderNoList,ack,messageId);
        }
        ack.discard(messageId);
        return 0;
    }
    /**
     * 更新发票为开票失败信息
     *
     * @param invoiceObj 发票发票dy
     * @param errorMsg   错误描述
     */
    private void updateErrorInvoice(DynamicObject invoiceObj, String errorMsg, String errorCode) {
        // SUBMITED keeps the invoice underway with the full message; any other code sets the
        // failed status and a result cut to 200.
        if (ErrorType.SUBMITED.getCode().equals(errorCode)) {
            invoiceObj.set("issuestatus", IssueStatusEnum.underway.getCode());
            invoiceObj.set("result", errorMsg);
        } else {
            // 更新发票状态为开票失败
            invoiceObj.set("issuestatus", IssueStatusEnum.getCode(ResManager.loadKDString("开票失败",
                    "IssueVatInvoiceServiceImpl_7", "imc-sim-formplugin")));
            invoiceObj.set("result", GBKUtils.cutGBKString(errorMsg,200));
        }
        // The change is saved at once. A record with a non-blank wxid is also passed to
        // CallbackMcloudUtil on a FAIL_INV pool thread, so this method does not wait for it.
        ImcSaveServiceHelper.update(invoiceObj);
        if(StringUtils.isNotBlank(invoiceObj.getString("wxid"))) {
            ThreadPools.executeOnce("FAIL_INV", () -> {
                CallbackMcloudUtil.dealInvoice2Mcloud(invoiceObj);
            });
        }
    }
}
