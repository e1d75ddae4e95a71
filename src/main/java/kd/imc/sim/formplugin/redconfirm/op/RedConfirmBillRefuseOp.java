/*
 * Refuses red confirm bills with the tax side and records the outcome on each bill.
 * redConfirmBillRefuseMethod reuses RedConfirmBillOp's tax number choice and RPA request, with
 * confirmation type "N", and on the lqpt channel sets the refused status itself.
 * beginOperationTransaction keeps only bills whose status changed to "05" or "06", reports the
 * rest with their fail reason, and saves every bill.
 */
package kd.imc.sim.formplugin.redconfirm.op;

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
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;

public class RedConfirmBillRefuseOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillRefuseOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the red confirm bill, since the refuse request is built from the
        // whole object.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    /**
     * 拒绝失败：流水号XXX拒绝失败，+失败原因
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        for (DynamicObject redConfirmBill : dataEntities) {
            // Keeps the status from before the call so an unchanged status counts as a failed
            // refusal.
            String confirmStatus = redConfirmBill.getString("confirmstatus");
            redConfirmBill = redConfirmBillRefuseMethod(redConfirmBill);
            // Either refused status counts, e.g. a bill moving from a pending status to "05" is
            // kept, while one left unchanged or moved to another value is reported.
            if (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)
                    && (StringUtils.equals(redConfirmBill.getString("confirmstatus"), "05")
                    || StringUtils.equals(redConfirmBill.getString("confirmstatus"), "06"))) {
                successObj.add(redConfirmBill);
            } else {
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                        String.format(ResManager.loadKDString("流水号%1$s拒绝失败，%2$s", "RedConfirmBillRefuseOp_2",
                                        "imc-sim-formplugin"), redConfirmBill.getString("orderno"),
                                redConfirmBill.getString("failreason"))));
            }
        }
        e.setDataEntities(successObj.toArray(new DynamicObject[successObj.size()]));
        // Saving the full array keeps fail reasons on bills that could not be refused.
        ImcSaveServiceHelper.save(dataEntities);
    }


    public static DynamicObject redConfirmBillRefuseMethod(DynamicObject redConfirmBill) {
        // 获取执行拒绝的税号
        String taxNo = RedConfirmBillOp.getConfirmTaxNo(redConfirmBill);
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            RedConfirmBillConfirmRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setUuid(redConfirmBill.getString("govuuid"));
            // Confirm type "N" marks the lqpt request as a refusal.
            request.setQrlx("N");
            LqptResponse response = new LqptService().send(request);
            // 拒绝后的状态：购方税号拒绝为05，销方税号拒绝为06
            String status = redConfirmBill.getString("confirmstatus");
            // The buyer check comes first, so if buyer and seller tax numbers are equal the
            // refusal is recorded as "05".
            if (StringUtils.equals(taxNo, redConfirmBill.getString("buyertaxno"))) {
                status = "05";
            } else if (StringUtils.equals(taxNo, redConfirmBill.getString("salertaxno"))) {
                status = "06";
            }
            // If taxNo matches neither party the computed status equals the old one, so even a
            // successful call is reported as a failure by the caller.
            if (response.success()) {
                redConfirmBill.set("confirmstatus", status);
                redConfirmBill.set("failreason", "");
            } else {
                // A failure keeps the status and stores the response description cut to 255
                // characters, or a localized default when it is empty.
                String desc = StringUtils.isEmpty(response.getDescription()) ? ResManager.loadKDString("拒绝失败", "RedConfirmBillRefuseOp_1",
                        "imc-sim-formplugin") : StringUtils.substring(response.getDescription(), 0, 255);
                redConfirmBill.set("failreason", desc);
            }
            return redConfirmBill;
        }
        // On the RPA path the refused status comes from the response, and the caller accepts it
        // only if it is "05" or "06".
        AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = RedConfirmBillOp.requestConfirm(taxNo, "N", redConfirmBill);
        if (response.getSuccess()) {
            AllEleRedConfirmRefuseResponseDTO confirmResponse = response.getData();
            redConfirmBill.set("confirmstatus", confirmResponse.getRedConfirmBillStatus());
            redConfirmBill.set("failreason", "");
        } else {
            String desc = StringUtils.isEmpty(response.getDescription()) ? ResManager.loadKDString("拒绝失败", "RedConfirmBillRefuseOp_1",
                    "imc-sim-formplugin") : StringUtils.substring(response.getDescription(), 0, 255);
            redConfirmBill.set("failreason", desc);
        }
        return redConfirmBill;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
