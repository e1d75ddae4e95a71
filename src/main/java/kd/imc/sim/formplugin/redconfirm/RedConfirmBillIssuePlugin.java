/*
 * Drives the form that issues an invoice from a red confirm bill. afterCreateNewData loads the
 * bill named by the "id" show parameter, copies it into the model and caches its creating org in
 * the page cache. A click on btn_openinvoice checks permission against that cached org, may first
 * hand off to a tax login step, then runs the "issue" operation through doissueRedConfirmBill.
 * Closing the invoice dialog closes this form, and a login dialog that closes with return data
 * starts the issue again.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillIssuePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without an "id" parameter nothing is loaded and no org is cached, so a later click on
        // the issue button does nothing.
        Object redConfirmBillId = this.getView().getFormShowParameter().getCustomParam("id");
        if (redConfirmBillId != null) {
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBillId, "sim_red_confirm_bill");
            // Stores the creating org id as a string so itemClick can check permission without
            // loading the bill again.
            getPageCache().put("createorg", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg"))));
            ModelUtil.setModelAndEntryValueFromDynamicObject(redConfirmBill, this);
            Label invoiceTypeLabel = this.getControl("label_head");
            invoiceTypeLabel.setText(InvoiceType.getInvoiceDescription(redConfirmBill.getString("invoicetype")));
            //设置价税合计
            BigDecimal totalAmount = redConfirmBill.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP);
            getModel().setValue("text_total_amount", String.format(ResManager.loadKDString("（大写） %1$s （小写） %2$s", "RedConfirmBillIssuePlugin_2",
                            "imc-sim-formplugin"), ConvertUpMoneyUtils.toChinese(totalAmount.toString()),
                    totalAmount));
            // The default remark is built from the bill number and the original invoice number.
            getModel().setValue("remark", RemarkTemplateHelper.generateRedAllEleRemark(redConfirmBill.getString("number"), redConfirmBill.getString("originalinvoiceno")));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbar_opt");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_openinvoice".equals(evt.getItemKey())) {
            // A blank cache value means the form was opened without a bill id, and the click is
            // ignored without any message.
            String orgStr = getPageCache().get("createorg");
            if (StringUtils.isNotBlank(orgStr)) {
                // The permission check uses the bill's creating org and runs before any login or
                // issue step.
                PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", Long.parseLong(orgStr), ImcPermItemEnum.SIM_RED);

                //全电登录相关处理
                Map<String, Object> params = new HashMap<>(4);
                params.put("salertaxno", getModel().getValue("salertaxno"));
                // When a login is needed, issuing stops here; closedCallBack runs it again once
                // "bdm_tax_login" closes with return data.
                if (AllEleServiceHelper.isNeedLogin(this, params)) {
                    return;
                }
                doissueRedConfirmBill();
            }
        }
    }

    /**
     * Issues the single bill named by the "id" parameter and passes "sellerOrgPk" as an operation
     * variable, the same variable name RedConfirmBillIssueOp reads to override the invoice org.
     */
    private void doissueRedConfirmBill() {
        Object pk = getView().getFormShowParameter().getCustomParam("id");
        OperateOption operateOption = OperateOption.create();
        Object sellerOrgPk = this.getView().getFormShowParameter().getCustomParam("sellerOrgPk");
        operateOption.setVariableValue("sellerOrgPk", String.valueOf(sellerOrgPk));
        OperationResult operationResult = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[]{pk}, operateOption);
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();  // 成功的单据
            // A failed result that still lists this bill as a success arises when
            // RedConfirmBillIssueOp adds an error for a submitted but unfinished issue; the user
            // then gets a confirm box with callback "lqpt" rather than an error.
            if (!CollectionUtils.isEmpty(successPkIds) && successPkIds.contains(pk)) {
                ViewUtil.openNormalConfirm(this, OperationConstant.getErrorMsg(operationResult), "lqpt");
            } else {
                this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            }
            return;
        }
        // Reloads the bill with every property so the invoice number written by the operation can
        // be read.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0),"sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"));
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("invoiceno", redConfirm.get("invoiceno"));
        if (BotpHelper.isRedConfirmOrInfoNeedShowArTip(redConfirm)){
            customParams.put(BotpHelper.ArFiTip, BotpHelper.redFiTip);
        }
        // The dialog's action id is the one closedCallBack checks to close this form.
        ViewUtil.openDialog(this, customParams, "sim_show_invoice_dialog", "sim_show_invoice_dialog");
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer closes the form; any other answer leaves it open.
        if ("lqpt".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("sim_show_invoice_dialog".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        } else if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() != null) {
                doissueRedConfirmBill();
            }
        }
    }
}
