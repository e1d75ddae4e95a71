/*
 * Consumes a batch of order numbers and issues the matching not-yet-issued sim_vatinvoice_vehicles
 * records in order under one device lock. The first order's org supplies the stop-on-error flag
 * and the sort field, which setOrderBy maps onto a field the vehicle form has. Each invoice is
 * marked underway, validated, issued and updated from the response. Failures pass through
 * updateInvoiceError into a list that is saved after the loop, and the message is acked in the
 * final block once invoices were found.
 */
package kd.imc.sim.mq.consumer.service;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 消费开票
 *
 */
public class IssueVehicleInvoiceServiceImpl extends AbstractIssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueVehicleInvoiceServiceImpl.class);


    @Override
    public void issueInvoice(Object message, String messageId, boolean resend, MessageAcker ack) {
        @SuppressWarnings("unchecked")
        ArrayList<String> orderNoList = (ArrayList<String>) message;
        // vehicleField is used both as the list of selected fields and to check that the sort
        // field exists.
        List<String> vehicleField = PropertieUtil.addFieldKey("sim_vatinvoice_vehicles");
        // The org is read from the first order number only, and its settings apply to the whole
        // batch.
        DynamicObject firstInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", "orgid",
                new QFilter("orderno", "=", orderNoList.get(0)).toArray());
        Pair<Boolean, String> pair = getOrderByAndErrorContinue(DynamicObjectUtil.getDynamicObjectLongValue(firstInvoice.get("orgid")));
        pair = setOrderBy(vehicleField, pair);

        // Only invoices that are not yet issued are loaded, sorted ascending by the single field
        // setOrderBy chose.
        DynamicObject[] vehicleInvoiceList = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
                String.join(",", vehicleField),
                new QFilter("orderno", "in", orderNoList.toArray())
                        .and("issuestatus", "!=", IssueStatusEnum.ok.getCode())
                        .toArray(), MessageFormat.format("{0} asc", pair.getRight()));
        // Nothing is left to issue, so the message is discarded before the try and is not acked.
        if (vehicleInvoiceList.length == 0) {
            ack.discard(messageId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.error("IssueVehicleInvoiceServiceImpl 未查询到非开票成功的数据：orderno--：" + message);
            }
            return;
        }
        // The key comes from the first invoice's seller tax number and jqbh, so batches for the
        // same device run one at a time; try-with-resources closes the lock on every exit.
        String lockKey = IssueInvoiceMqHelper.getIssueInvoiceLockKey(vehicleInvoiceList[0].getString("salertaxno"), vehicleInvoiceList[0].getString("jqbh"));
        try (DLock lock = DLock.create(lockKey)) {
            // After 1 s without the lock the message is denied; the return still runs the finally
            // block, which also acks it.
            boolean isLock = lock.tryLock(1000L);
            if (!isLock) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("没有获取到锁，拒绝消息" + message);
                }
                ack.deny(messageId);
                return;
            }

            // Failed invoices are gathered here and saved in one call after the loop, while
            // successful ones are saved one at a time.
            List<DynamicObject> issueErrorInvoiceList = Lists.newArrayListWithCapacity(vehicleInvoiceList.length);
            boolean issueError = false;
            for (DynamicObject vehicleE : vehicleInvoiceList) {
                // Once any invoice has failed and the org does not continue on error, every later
                // invoice is marked failed with a fixed message without being sent.
                if (issueError && !pair.getLeft()) {// 开票失败且 遇错停止，暂停执行
                    updateInvoiceError(issueErrorInvoiceList, vehicleE, ResManager.loadKDString("前置发票开票失败导致当前开票失败",
                            "IssueVehicleInvoiceServiceImpl_2", "imc-sim-formplugin"));
                    issueError = true;
                    continue;
                }
                // The underway status is saved before validation and issuing; a later failure
                // overwrites it in the batch save.
                vehicleE.set("issuestatus", IssueStatusEnum.underway.getCode());
                ImcSaveServiceHelper.update(vehicleE);
                try {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("SimConsumer-开始进行开票orderno" + vehicleE.getString("orderno"));
                    }
                    // A validation MsgException fails only this invoice with its error text, and
                    // the loop continues.
                    try {
                        VehicleInvoiceValidator.checkVehicleInvoice(vehicleE);
                    } catch (MsgException e) {
                        LOGGER.info("SimConsumer校验失败 " + e.getErrorMsg());
                        updateInvoiceError(issueErrorInvoiceList, vehicleE, e.getErrorMsg());
                        issueError = true;
                        continue;
                    }
                    ComponentResponse<VehicleInvoiceIssueResponseDTO> response = IssueInvoiceService.doIssueVehicleInvoice(vehicleE);
                    // handleVehicleInvoice applies the response to the record before success is
                    // checked; for a failed response, its description becomes the result.
                    IssueInvoiceService.handleVehicleInvoice(response, vehicleE);
                    if (!response.isSucess()) {
                        LOGGER.info(String.format("SimConsumer开票失败_%s, ErrorMsg: %s", vehicleE.getString("orderno"), response.getDescription()));
                        updateInvoiceError(issueErrorInvoiceList, vehicleE, response.getDescription());
                        issueError = true;
                        continue;
                    }
                    ImcSaveServiceHelper.update(vehicleE);
                } catch (Exception e) {
                    // Any other exception fails only this invoice, using the exception text.
                    issueError = true;
                    LOGGER.error("SimConsumer Exception：" + e.getMessage(), e);
                    updateInvoiceError(issueErrorInvoiceList, vehicleE, e.getMessage());
                }
            }
            if (!CollectionUtils.isEmpty(issueErrorInvoiceList)) {
                ImcSaveServiceHelper.save(issueErrorInvoiceList);
            }
        } catch (Exception e) {
            // An error outside the per-invoice handling, for example from the lock, marks every
            // loaded invoice that is not issued yet failed with the text cut to 200 and updates
            // them all.
            LOGGER.error("SimConsumer 开票异常", e);
            // 更新发票状态为开票失败
            for (DynamicObject vehicleObj : vehicleInvoiceList) {
                if (IssueStatusEnum.ok.getCode().equals(vehicleObj.getString("issuestatus"))) {
                    continue;
                }
                vehicleObj.set("issuestatus", IssueStatusEnum.getCode(ResManager.loadKDString("开票失败",
                        "IssueVehicleInvoiceServiceImpl_7", "imc-sim-formplugin")));
                vehicleObj.set("result", GBKUtils.cutGBKString(e.getMessage(), 200));
            }
            ImcSaveServiceHelper.update(vehicleInvoiceList);
        } finally {
            ack.ack(messageId);
        }
    }

    /**
     * Maps the configured sort field to one the vehicle form has: splitorder becomes billno,
     * batchbelong becomes batchno, a field not in vehicleField becomes billno, and a known field
     * is kept. Example: (true, "batchbelong") returns (true, "batchno").
     */
    private Pair<Boolean, String> setOrderBy(List<String> vehicleField, Pair<Boolean, String> pair) {
        String orderBy = pair.getValue();
        switch (pair.getRight()) {
            case "splitorder":
                orderBy = "billno";
                break;
            case "batchbelong":
                orderBy = "batchno";
                break;
            default:
                if (!vehicleField.contains(pair.getRight())) {
                    orderBy = "billno";
                }
                break;
        }
        return Pair.of(pair.getLeft(), orderBy);
    }

    /**
     * 记录错误
     */
    private void updateInvoiceError(List<DynamicObject> issueErrorInvoiceList, DynamicObject vehicleE, String errMsg) {
        // Sets the failed status and the raw message and queues the record; saving is left to the
        // batch save in issueInvoice.
        vehicleE.set("issuestatus", IssueStatusEnum.getCode(ResManager.loadKDString("开票失败",
                "IssueVehicleInvoiceServiceImpl_7", "imc-sim-formplugin")));
        vehicleE.set("result", errMsg);
        issueErrorInvoiceList.add(vehicleE);
    }
}
