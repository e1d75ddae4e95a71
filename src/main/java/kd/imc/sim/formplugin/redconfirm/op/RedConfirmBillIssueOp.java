/*
 * Issues invoices for red confirm bills inside the operation transaction. Each bill is turned into
 * a pending invoice, its org may be replaced by the seller org variable, a remark is added and the
 * invoice is sent to IssueInvoiceService. A response that is neither success nor submitted throws
 * and ends the whole operation. Submitted bills get an error entry plus an "underway" status saved
 * at once, while successful ones are marked "ok". Every bill that does not throw stays in the
 * entity list passed onward.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

public class RedConfirmBillIssueOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the red confirm bill so later steps can read any property.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        OperateOption option = getOption();
        String sellerOrgPk = option.getVariableValue("sellerOrgPk");
        Long sellerOrg = null;
        // A blank variable leaves sellerOrg null, so no invoice org is replaced.
        if (StringUtils.isNotBlank(sellerOrgPk)) {
            sellerOrg = Long.parseLong(sellerOrgPk);
        }

        for (DynamicObject redConfirmBill : dataEntities) {
            DynamicObject invoiceObj = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
            String applicant = redConfirmBill.getString("applicant");
            // The seller org overrides the invoice org only when the bill's applicant is "1".
            if (null != sellerOrg && "1".equals(applicant)) {
                invoiceObj.set("orgid", sellerOrg);
            }
            // 设置开票备注信息
            setRemark(invoiceObj);
            MsgResponse response = IssueInvoiceService.doIssueInvoice(invoiceObj);
            // Throwing here stops the loop, so bills after the failing one are not sent at all.
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) && !ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
                throw new KDBizException(response.getErrorMsg());
            }
            // The invoice number is read from the JSON response data when any is returned.
            if (StringUtils.isNotBlank(response.getRespData())) {
                JSONObject json = JSONObject.parseObject(response.getRespData());
                redConfirmBill.set("invoiceno", json.get("invoiceno"));
            }
            if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
                // The error entry makes the operation result unsuccessful while the bill still
                // stays in the entity list, which is the case the form plugin shows as a confirm
                // box.
                operationResult.addErrorInfo(new ValidationErrorInfo("", redConfirmBill.getPkValue(), 0, 0,
                        ErrorType.FAIL.getCode(), "发票云", ErrorType.SUBMITED.getName(), ErrorLevel.Error));
                redConfirmBill.set("issuestatus", IssueStatusEnum.underway.getCode());
                // The underway status is written straight away with update rather than left to the
                // operation's own save.
                SaveServiceHelper.update(redConfirmBill);
            } else {
                redConfirmBill.set("issuestatus", IssueStatusEnum.ok.getCode());
            }
            successObj.add(redConfirmBill);
        }
        e.setDataEntities(successObj.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the remark from the seller tax number and the original invoice, order and info data.
     */
    private void setRemark(DynamicObject invoiceObj) {
        String taxNo = invoiceObj.getString("salertaxno");
        // Without a seller tax number the invoice keeps whatever remark it already has.
        if (StringUtils.isEmpty(taxNo)) {
            return;
        }
        String remark = AllEleServiceHelper.setAllERemark(taxNo, invoiceObj.getString("originalinvoicecode"),
                invoiceObj.getString("originalinvoiceno"), invoiceObj.getString("infocode"),
                invoiceObj.getString("orderno"));
        // An empty generated remark also leaves the existing one in place.
        if (StringUtils.isNotEmpty(remark)) {
            invoiceObj.set("remark", remark);
        }
    }
}
