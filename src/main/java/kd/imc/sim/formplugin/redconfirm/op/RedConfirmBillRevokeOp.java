/*
 * Revokes red confirmation bills with the tax authority and keeps in the operation only the bills
 * whose revoke changed their status. A validator is registered and every field of
 * sim_red_confirm_bill is loaded. beginOperationTransaction then passes each bill to the static
 * redConfirmBillRevokeMethod, which sends the request through the Lqpt channel or the AllEle RPA
 * channel depending on the enterprise's tax number. It writes the new confirmstatus or a
 * failreason onto the same object. Success is judged by comparing the status before and after the
 * call, and all bills are saved at the end.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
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
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRevokeRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRevokeResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillRevokeValidator;

public class RedConfirmBillRevokeOp extends AbstractOperationServicePlugIn {


    private static Log LOGGER = LogFactory.getLog(RedConfirmBillRevokeOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RedConfirmBillRevokeValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads all field keys of the bill so that the bean mapping in redConfirmBillRevokeMethod
        // and the final save work on fully populated objects.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);

        for (DynamicObject redConfirmBill : dataEntities) {
            // The status is captured before the call because the method mutates and returns the
            // same object. An unchanged status afterwards is the only signal of failure, and then
            // the stored failreason goes into the error message.
            String confirmStatus = redConfirmBill.getString("confirmstatus");
            redConfirmBill = redConfirmBillRevokeMethod(redConfirmBill);
            if(StringUtils.equals(redConfirmBill.getString("confirmstatus"),confirmStatus)){
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s撤销失败，%2$s", "RedConfirmBillRevokeOp_6", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), redConfirmBill.getString("failreason"))));
            }else {
                successObj.add(redConfirmBill);
            }
        }
        // Later stages of the operation see only the bills whose status changed.
        e.setDataEntities(successObj.toArray(new DynamicObject[successObj.size()]));
        // Saves the full original array, not just the successes, so the failreason written on
        // failed bills is persisted too.
        ImcSaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /**
     * Public and static, so it can run without an operation instance. It never throws on a
     * rejected revoke. It sets confirmstatus and clears failreason on success, or leaves the
     * status alone and sets failreason on failure, then returns the same bill.
     */
    public static DynamicObject redConfirmBillRevokeMethod(DynamicObject redConfirmBill) {
        String taxNo = redConfirmBill.getString("salertaxno");
        String enterIdentity=redConfirmBill.getString("enteridentity");
        // 如果本企业是购买方，取购方
        if(StringUtils.equals(enterIdentity,"1")){
            taxNo=redConfirmBill.getString("buyertaxno");
        }
        // The channel is chosen by taxNo, which is the seller's number unless enteridentity is
        // "1".
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            // Fields are mapped from the bill first, then the seller number, gov uuid and bill
            // number are set explicitly on the request.
            RedConfirmBillConfirmRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setXsfnsrsbh(redConfirmBill.getString("salertaxno"));
            request.setUuid(redConfirmBill.getString("govuuid"));
            request.setHzqrdbh(redConfirmBill.getString("number"));
            request.setQrlx("C");
            LOGGER.info("乐企撤销请求参数为：{}", JSON.toJSONString(request));
            LqptResponse response = new LqptService().send(request);
            LOGGER.info("乐企撤销返回为：{}", JSON.toJSONString(response));
            if (response.success()) {
                //对方已确认，撤销成功变成作废（作废B）
                if(redConfirmBill.getString("confirmstatus").equals(RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())){
                    redConfirmBill.set("confirmstatus", "09");
                }else {
                    redConfirmBill.set("confirmstatus", "08");
                }
                redConfirmBill.set("failreason", "");

            } else {
                // Uses a localized default when the description is empty, otherwise keeps at most
                // the first 255 characters.
                String desc = StringUtils.isEmpty(response.getDescription()) ? ResManager.loadKDString("撤销失败", "RedConfirmBillRevokeOp_3", "imc-sim-formplugin") : StringUtils.substring(response.getDescription(), 0, 255);
                redConfirmBill.set("failreason", desc);
            }

            // Returns here so the Lqpt path never falls through to the RPA request below.
            return redConfirmBill;

        }


        // RPA path: the request carries only the interface path, the seller tax number and the gov
        // uuid, but it is posted under taxNo, which may be the buyer's number.
        AllEleRedConfirmRevokeRequestDTO requestDTO = new AllEleRedConfirmRevokeRequestDTO();
        requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE.getRequestPath());
        requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));

        LOGGER.info(ResManager.loadKDString("RPA请求税局撤销请求参数为：{}", "RedConfirmBillRevokeOp_4", "imc-sim-formplugin"), JSON.toJSONString(requestDTO));
        AllEleResponseDTO<AllEleRedConfirmRevokeResponseDTO> response = AllEleServiceHelper.doPost(taxNo, requestDTO, AllEleRedConfirmRevokeResponseDTO.class);
        LOGGER.info(ResManager.loadKDString("RPA请求税局撤销返回为：{}", "RedConfirmBillRevokeOp_5", "imc-sim-formplugin"), JSON.toJSONString(response));

        if (response.getSuccess()) {
            AllEleRedConfirmRevokeResponseDTO revokeResponse = response.getData();
            // On success the status is whatever the response reports, with no local mapping like
            // the Lqpt branch.
            redConfirmBill.set("confirmstatus", revokeResponse.getRedConfirmBillStatus());
            redConfirmBill.set("failreason", "");
        } else {
            String desc = StringUtils.isEmpty(response.getDescription())?ResManager.loadKDString("撤销失败", "RedConfirmBillRevokeOp_3", "imc-sim-formplugin"):StringUtils.substring(response.getDescription(), 0, 255);
            redConfirmBill.set("failreason", desc);
        }
        return redConfirmBill;
    }
}
