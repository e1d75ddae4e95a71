/*
 * Confirms red confirm bills with the tax side and records the outcome on each bill.
 * redConfirmBillConfirmMethod picks the acting tax number through getConfirmTaxNo, then either
 * sends a request on the lqpt channel or posts an RPA request built by requestConfirm, and writes
 * the new confirm status or a fail reason. beginOperationTransaction keeps only bills whose status
 * changed to "04" and reports the others as errors, but saves every bill. RedConfirmBillRefuseOp
 * reuses getConfirmTaxNo and requestConfirm with confirmation type "N".
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;

public class RedConfirmBillOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the red confirm bill, since the confirm request is built from the
        // whole object.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    /**
     * 确认失败：流水号XXX确认失败，+失败原因
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        for (DynamicObject redConfirmBill : dataEntities) {
            // Keeps the status from before the call so a real change can be told apart from an
            // unchanged value.
            String confirmStatus = redConfirmBill.getString("confirmstatus");
            redConfirmBill = redConfirmBillConfirmMethod(redConfirmBill);
            // Success needs both a change and the value "04"; a bill already at "04" that is
            // confirmed again is unchanged and is reported as a failure.
            if (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)
                    && StringUtils.equals(redConfirmBill.getString("confirmstatus"), RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
                successObj.add(redConfirmBill);
            } else {
                // The error text carries the order number and the fail reason set by
                // redConfirmBillConfirmMethod.
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                        String.format(ResManager.loadKDString("流水号%1$s确认失败，%2$s", "RedConfirmBillOp_4",
                                        "imc-sim-formplugin"), redConfirmBill.getString("orderno"),
                                redConfirmBill.getString("failreason"))));
            }
        }
        // Only confirmed bills continue into the rest of the operation.
        e.setDataEntities(successObj.toArray(new DynamicObject[successObj.size()]));
        // The full original array is saved so fail reasons on rejected bills are kept too.
        ImcSaveServiceHelper.save(dataEntities);
    }


    /**
     * Mutates and returns the same bill object; the caller compares confirm status before and
     * after the call to decide success.
     */
    public static DynamicObject redConfirmBillConfirmMethod(DynamicObject redConfirmBill) {
        String taxNo = getConfirmTaxNo(redConfirmBill);
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            // The lqpt request is mapped from the bill, with the government uuid and confirm type
            // "Y" set explicitly.
            RedConfirmBillConfirmRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setUuid(redConfirmBill.getString("govuuid"));
            request.setQrlx("Y");
            LqptResponse response = new LqptService().send(request);
            if (response.success()) {
                // On the lqpt channel a success always sets "04" and clears the fail reason.
                redConfirmBill.set("confirmstatus", RedConfirmStatusEnum.ALL_CONFIRM.getBillCode());
                redConfirmBill.set("failreason", "");
            } else {
                // A failure keeps the status and stores the response description cut to 255
                // characters, or a localized default when the description is empty.
                String desc = StringUtils.isEmpty(response.getDescription()) ? ResManager.loadKDString("确认失败", "RedConfirmBillOp_1", "imc-sim-formplugin") :
                        StringUtils.substring(response.getDescription(), 0, 255);
                redConfirmBill.set("failreason", desc);
            }
            return redConfirmBill;
        }
        // Outside the lqpt channel the new status comes from the RPA response, so any value other
        // than "04" is treated as a failure by the caller even though the fail reason is cleared.
        AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = requestConfirm(taxNo, "Y", redConfirmBill);
        if (response.getSuccess()) {
            AllEleRedConfirmRefuseResponseDTO confirmResponse = response.getData();
            redConfirmBill.set("confirmstatus", confirmResponse.getRedConfirmBillStatus());
            redConfirmBill.set("failreason", "");
        } else {
            String desc = StringUtils.isEmpty(response.getDescription()) ? ResManager.loadKDString("确认失败", "RedConfirmBillOp_1", "imc-sim-formplugin") :
                    StringUtils.substring(response.getDescription(), 0, 255);
            redConfirmBill.set("failreason", desc);
        }
        return redConfirmBill;
    }

    /**
     * Builds an update request holding the bill's seller tax number, its government uuid and the
     * given confirmation type, and posts it under the taxNo argument, which picks the account used
     * for the call.
     */
    public static AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> requestConfirm(String taxNo, String confirmationType,
                                                                                      DynamicObject redConfirmBill) {
        AllEleRedConfirmRefuseRequestDTO requestDTO = new AllEleRedConfirmRefuseRequestDTO();
        requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_UPDATE.getRequestPath());
        requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
        requestDTO.setConfirmationType(confirmationType);
        LOGGER.info("RPA请求税局确认或拒绝请求参数为：{}", JSON.toJSONString(requestDTO));
        //根据提交的不同税号进行切换提交
        AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response =
                AllEleServiceHelper.doPost(taxNo, requestDTO, AllEleRedConfirmRefuseResponseDTO.class);
        LOGGER.info("RPA请求税局确认或拒绝返回为：{}", JSON.toJSONString(response));
        return response;
    }

    /**
     * Returns the buyer tax number when the bill's status equals the buyer confirm code, otherwise
     * the seller tax number.
     */
    public static String getConfirmTaxNo(DynamicObject redConfirmBill) {
        String taxNo = redConfirmBill.getString("salertaxno");
        if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())) {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

}
