/*
 * Uploads red confirmation bills to the tax authority through the Lqpt channel or the AllEle
 * interface, chosen per bill by the tax number of the applicant side. On success it records the
 * returned gov uuid, bill number, status and upload date and sets uploadstatus "1". On failure it
 * sets uploadstatus "2" and adds an error to operationResult. Only successful bills continue in
 * the operation, but every bill is saved. After the transaction, a background task running under a
 * copy of the request context assigns each remaining bill through RedConfirmBillHelper.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueItemRequestDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillUploadOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads all field keys so that the request builders for both channels receive complete
        // bills.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        for (DynamicObject redConfirmBill : dataEntities) {
            String taxNo;
            //1-买方，2-销方
            if ("2".equals(redConfirmBill.getString("applicant"))) {
                taxNo = redConfirmBill.getString("salertaxno");
            } else {
                taxNo = redConfirmBill.getString("buyertaxno");
            }
            // The Lqpt path fills successObj and the error list itself, so the loop moves straight
            // to the next bill.
            if (EnterpriseHelper.isLqptChannel(taxNo)) {
                redConfirmUploadLq(redConfirmBill, successObj);
                continue;
            }
            // 单据包装
            AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
            allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
            // Each non-empty line number is shifted up by one, for example "0" becomes "1". A
            // non-numeric value makes parseInt throw and stops the whole loop.
            for (AllEleIssueItemRequestDTO item : allEleIssueRequestDTO.getItems()) {
                if(!StringUtils.isEmpty(item.getLineNumber())) {
                    int lineNumber = Integer.parseInt(item.getLineNumber()) + 1;
                    item.setLineNumber(lineNumber + "");
                }
            }
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
            // 处理上传结果
            if (response.getSuccess()) {
                redConfirmBill.set("uploadstatus", "1");
                AllEleRedConfirmBillUploadResponseDTO redConfirmBillUploadResponseDTO =
                        response.getData();
                // The entry date comes back as a string and is parsed with the pattern "yyyy-MM-dd
                // HH:mm:ss".
                redConfirmBill.set("uploaddate", DateUtils.stringToDate(redConfirmBillUploadResponseDTO.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));

                redConfirmBill.set("govuuid",redConfirmBillUploadResponseDTO.getGovRedConfirmBillUuid());
                // The local number is overwritten with the bill number returned by the tax
                // authority.
                redConfirmBill.set("number", redConfirmBillUploadResponseDTO.getRedConfirmBillNo());
                redConfirmBill.set("confirmstatus",redConfirmBillUploadResponseDTO.getRedConfirmBillStatus());
                successObj.add(redConfirmBill);
            } else {
                redConfirmBill.set("uploadstatus", "2");
                // The raw response description goes into the message, with no default text and no
                // length limit.
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), response.getDescription())));
            }
        }
        // Only the uploaded bills are handed on to the rest of the operation.
        e.setDataEntities(successObj.toArray(new DynamicObject[]{}));
        // All bills are saved, so failed ones keep uploadstatus "2".
        ImcSaveServiceHelper.save(dataEntities);
    }

    /**
     * Lqpt upload: nsrsbh is always the seller tax number, even when the channel was chosen by the
     * buyer's. The helper fills the remaining request fields from the bill before sending.
     */
    private void redConfirmUploadLq(DynamicObject redConfirmBill, List<DynamicObject> successObj) {
        RedConfirmBillApplyRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class, redConfirmBill);
        request.setNsrsbh(redConfirmBill.getString("salertaxno"));
        RedConfirmBillHelper.buildRedConfirmApply(request, redConfirmBill);
        LqptResponse response = new LqptService().send(request);
        // 处理上传结果
        if (response.success()) {
            redConfirmBill.set("uploadstatus", "1");
            // The cast assumes the generic response data is the apply response type.
            RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse) response.getData();
            // The upload date is set to the current server time, not to a value from the response.
            redConfirmBill.set("uploaddate", new Date());

            redConfirmBill.set("govuuid", data.getUuid());
            redConfirmBill.set("number", data.getHzfpxxqrdbh());
            redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
            successObj.add(redConfirmBill);
        } else {
            redConfirmBill.set("uploadstatus", "2");
            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1", "imc-sim-formplugin"), redConfirmBill.getString("orderno"), response.getDescription())));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] redConfirmList = e.getDataEntities();
        // The context is captured on the calling thread because the lambda runs on a pool thread,
        // where copyAndSet installs a copy of it.
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("assignRedConfirm", () -> {
            RequestContext.copyAndSet(context);
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            for (DynamicObject recConfirm : redConfirmList) {
                // Each call gets a one-element list, so assignRedConfirm runs once per bill, with
                // that bill's org and applicant.
                List<DynamicObject> redConfirms = new ArrayList<>(4);
                redConfirms.add(recConfirm);
                redConfirmBillHelper.assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(recConfirm.get("org")), recConfirm.getString("applicant"), redConfirms);
            }
        });
    }
}
