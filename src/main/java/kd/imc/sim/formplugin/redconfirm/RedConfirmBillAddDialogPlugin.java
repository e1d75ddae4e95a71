/*
 * Runs a dialog that starts a red confirmation bill: the user picks an organization, which side
 * applies, a red reason and the original blue invoice, and the dialog returns these to the parent
 * view. Clicking either invoice field opens a list page, and closedCallBack copies the chosen row
 * into the model. Pressing btnok runs goAddRedConfirmBill, which validates the invoice through
 * checkOriInvoice and then returns a map and closes. The page cache keys "id" and "billKey" are
 * the shared state: afterCreateNewData, closedCallBack and checkOriInvoice write them, and
 * goAddRedConfirmBill reads them last.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 新建红冲确认单
 */
public class RedConfirmBillAddDialogPlugin extends AbstractFormPlugin {
    /**
     * 购方发起
     */
    private final static String BUYER_APPLY = "1";
    /**
     * 销方发起
     */
    private final static String SELLER_APPLY = "2";
    /**
     * Entity key of the input invoice pool, used when the applicant value is "1"; closedCallBack
     * and openVatInvoiceListView write the same key as a literal.
     */
    private static final String billKey = "rim_inv_electric";

    /**
     * When the parent passes a "data" JSON, the invoice number (with its code), type and organization are
     * prefilled and locked, and the invoice id is cached so confirming works without reselecting.
     * Otherwise only the org is taken from the "org" parameter, and the user must pick an invoice.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取父窗口参数
        JSONObject invoice = (JSONObject) this.getView().getFormShowParameter().getCustomParam("data");
        if (null != invoice) {
            // The type goes first: its change handler clears the number and code set after it.
            this.getModel().setValue("originalinvoicetype", invoice.getString("invoicetype"));
            this.getModel().setValue("originalinvoiceno", invoice.getString("invoiceno"));
            this.getModel().setValue("originalinvoicecode", StringUtils.defaultString(invoice.getString("invoicecode")));
            this.getView().setVisible(false, "originalinvoicetype", "originalinvoicecode");
            this.getView().setEnable(false, "originalinvoiceno", "applicant", "originalinvoicetype", "org");
            JSONObject org = (JSONObject) invoice.get("orgid");
            if (Objects.nonNull(org)) {
                this.getModel().setValue("org", org.get("id"));
            }
            // Only "id" is cached here; "billKey" is written later by checkOriInvoice before
            // goAddRedConfirmBill reads it.
            this.getPageCache().put("id", invoice.getString("id"));
        } else {
            this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParam("org"));
        }
    }

    /**
     * Click listeners on the two text fields make them act as pickers, routing clicks to
     * openVatInvoiceListView through click.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        TextEdit originalInvoiceNo = this.getView().getControl("originalinvoiceno");
        originalInvoiceNo.addClickListener(this);
        TextEdit originalInvoiceCode = this.getView().getControl("originalinvoicecode");
        originalInvoiceCode.addClickListener(this);
    }

    /**
     * Changing the invoice type or the applying side clears the picked number and code, because
     * the earlier pick came from a different entity or filter.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "originalinvoicetype":
            case "applicant":
                this.getModel().setValue("originalinvoiceno", null);
                this.getModel().setValue("originalinvoicecode", null);
                break;
            default:
        }
    }

    /**
     * Dispatches on the control key: both invoice fields open the picker, and btnok runs
     * validation and return.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "originalinvoicecode":
            case "originalinvoiceno":
                openVatInvoiceListView();
                break;
            case "btnok":
                // After goAddRedConfirmBill returns, control falls into the empty default branch,
                // which does nothing.
                goAddRedConfirmBill();
            default:
        }
    }

    /**
     * Checks run in a set order. A null org throws, and a blank invoice number shows a
     * notification and stops. checkOriInvoice throws on any invalid invoice and refreshes the
     * cache. A blank red reason stops with a notification, and the new-bill permission is checked
     * last. Because the invoice checks come before the red reason check, checkOriInvoice may
     * already have saved item quantities when the reason turns out to be missing.
     */
    private void goAddRedConfirmBill() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "RedConfirmBillAddDialogPlugin_0", "imc-sim-formplugin"));
        }
        String originalInvoiceNo = (String) this.getModel().getValue("originalinvoiceno");
        if (StringUtils.isBlank(originalInvoiceNo)) {
            this.getView().showErrorNotification(ResManager.loadKDString("对应蓝票号码不能为空", "RedConfirmBillAddDialogPlugin_1", "imc-sim-formplugin") );
            return;
        }
        //校验对应蓝票是否合法
        String originalInvoiceCode = (String) this.getModel().getValue("originalinvoicecode");
        checkOriInvoice(originalInvoiceCode, originalInvoiceNo);
        //校验红冲原因
        String redReason = (String) this.getModel().getValue("redreason");
        if(StringUtils.isBlank(redReason)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择红冲原因", "RedConfirmBillAddDialogPlugin_2", "imc-sim-formplugin") );
            return;
        }

        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        // 新建权限
        PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);
        // The parent receives five entries: applicant, org as a string, id, billKey and redreason.
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("applicant", this.getModel().getValue("applicant"));
        returnData.put("org", String.valueOf(orgId));
        String pk = this.getPageCache().get("id");
        // "0" is sent as the id when no invoice id was ever cached.
        if (StringUtils.isBlank(pk)) {
            returnData.put("id", "0");
        } else {
            returnData.put("id", pk);
        }
        returnData.put("billKey", this.getPageCache().get("billKey"));
        returnData.put("redreason", this.getModel().getValue("redreason"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Validates the original invoice for the chosen side and records its id and entity key in the
     * page cache. Every failure throws KDBizException, so nothing is returned to the parent.
     */
    private void checkOriInvoice(String originalInvoiceCode, String oriInvoiceNo) {
        Object applicant = this.getModel().getValue("applicant");
        // Buyer branch: looks the invoice up in the input pool by number alone, without the
        // invoice code.
        if (BUYER_APPLY.equals(applicant)) {
            QFilter filter = new QFilter("invoice_no", "=", oriInvoiceNo);
            DynamicObject[] rimInvoices = BusinessDataServiceHelper.load(billKey,
                    PropertieUtil.getAllPropertiesSplitByComma(billKey),
                    filter.toArray());
            if (rimInvoices.length == 0) {
                throw new KDBizException(ResManager.loadKDString("进项票池未查询到该发票", "RedConfirmBillAddDialogPlugin_3", "imc-sim-formplugin"));
            }
            // When several pool rows share the number, the one picked from the list is checked.
            String pickedId = this.getPageCache().get("id");
            DynamicObject rimInvoice = Arrays.stream(rimInvoices).filter(inv -> inv.getPkValue().toString().equals(pickedId))
                    .findFirst().orElse(rimInvoices[0]);
            //发票类型
            Object type = rimInvoice.get("type");
            if (!"0".equals(type)) {
                throw new KDBizException(ResManager.loadKDString("进项票池中该发票非蓝字发票", "RedConfirmBillAddDialogPlugin_4", "imc-sim-formplugin"));
            }
            if (!"0".equals(rimInvoice.get("invoice_status"))) {
                throw new KDBizException(ResManager.loadKDString("进项票池中该发票状态不是正常状态", "RedConfirmBillAddDialogPlugin_5", "imc-sim-formplugin"));
            }
            // The buyer tax number on the pool invoice must equal the tax number that TaxUtils
            // gives for the selected organization.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            String taxNo = saleInfo.getSaleTaxNo();
            if (!taxNo.equals(rimInvoice.get("buyer_tax_no"))) {
                throw new KDBizException(ResManager.loadKDString("进项票池中该发票购方税号和所选组织税号不一致", "RedConfirmBillAddDialogPlugin_6", "imc-sim-formplugin"));
            }
            // The cache now points at the checked pool record.
            this.getPageCache().put("id", rimInvoice.getPkValue().toString());
            this.getPageCache().put("billKey", billKey);
        } else {
            // Seller branch: matches both code and number in sim_vatinvoice, and the checks below
            // apply to the first match.
            QFilter filter = new QFilter("invoicecode", "=", originalInvoiceCode)
                    .and("invoiceno", "=", oriInvoiceNo);
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    filter.toArray());
            if (invoices.length == 0) {
                throw new KDBizException(ResManager.loadKDString("未找到该发票", "RedConfirmBillAddDialogPlugin_7", "imc-sim-formplugin"));
            }
            //校验所选组织是否和所属组织一致
            Long orgPk = (Long) invoices[0].getDynamicObject("orgid").getPkValue();
            long viewOrgPk = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
            if (!Objects.equals(orgPk, viewOrgPk)) {
                throw new KDBizException(ResManager.loadKDString("当前发票号码不在所选组织下", "RedConfirmBillAddDialogPlugin_8", "imc-sim-formplugin"));
            }
            if (!"0".equals(invoices[0].getString("invoicestatus"))) {
                throw new KDBizException(ResManager.loadKDString("当前发票号码非正常状态", "RedConfirmBillAddDialogPlugin_9", "imc-sim-formplugin"));
            }
            //发票类型为蓝字的才能校验
            if (!IssueType.BLUE_INVOICE.getTypeCode().equals(invoices[0].getString("issuetype"))) {
                throw new KDBizException(ResManager.loadKDString("当前发票号码非蓝字发票", "RedConfirmBillAddDialogPlugin_10", "imc-sim-formplugin"));
            }
            //剩余可红冲金额为0不能红冲
            BigDecimal remainRedAmount = invoices[0].getBigDecimal("remainredamount");
            // Rejects the invoice when BigDecimalUtil.compareZero flags the remaining red amount,
            // matching the zero-amount error message.
            if (BigDecimalUtil.compareZero(remainRedAmount)) {
                throw new KDBizException(ResManager.loadKDString("当前所选号码可红冲金额为0", "RedConfirmBillAddDialogPlugin_11", "imc-sim-formplugin"));
            }
            String redReason = (String) this.getModel().getValue("redreason");
            BigDecimal invoiceAmount = invoices[0].getBigDecimal("invoiceamount");
            //蓝票剩余可红冲金额等于蓝票总金额能红冲，否则不能红冲
            if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason) && invoiceAmount.compareTo(remainRedAmount) != 0) {
                throw new KDBizException(ResManager.loadKDString("当前所选号码已进行部分红冲，不支持红冲原因为【开票有误】！", "RedConfirmBillAddDialogPlugin_12", "imc-sim-formplugin"));
            }
            // 校验发票号码是否已超过一年、是否存在清单
            String invoiceType = invoices[0].getString("invoicetype");
            // 所有数电票或数电票纸票不用校验
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(invoices[0].get("iselepaper"))) {
                Date issueTime = invoices[0].getDate("issuetime");
                int days = DateUtils.timeDifferenceDay(issueTime, new Date());
                // Only a gap of more than 365 days, as computed by DateUtils.timeDifferenceDay, is
                // rejected, so exactly 365 passes.
                if (days > 365) {
                    throw new KDBizException(ResManager.loadKDString("当前所选发票距开票时间已超过一年，不允许使用数电票红冲！", "RedConfirmBillAddDialogPlugin_13", "imc-sim-formplugin"));
                }
                String inventoryMark = invoices[0].getString("inventorymark");
                if ("1".equals(inventoryMark)) {
                    throw new KDBizException(ResManager.loadKDString("当前所选发票存在清单，不允许使用数电票红冲！", "RedConfirmBillAddDialogPlugin_14", "imc-sim-formplugin"));
                }
            }
            // If nothing has been reversed yet (full amount remaining), each item's remaining red
            // quantity is reset to its quantity, and the invoice is saved right away. For example,
            // an item with num 5 gets itemremainrednum 5.
            if (invoiceAmount.compareTo(remainRedAmount) == 0) {
                DynamicObject invoice = invoices[0];
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    item.set("itemremainrednum", item.get("num"));
                }
                invoice.set("items", items);
                SaveServiceHelper.update(invoice);
            }
            //将选中发票信息带入新单
            this.getPageCache().put("id", invoices[0].getPkValue().toString());
            this.getPageCache().put("billKey", "sim_vatinvoice");
        }
    }

    /**
     * Opens the invoice picker that matches the applying side, after requiring an organization.
     */
    private void openVatInvoiceListView() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择组织!", "RedConfirmBillAddDialogPlugin_15", "imc-sim-formplugin"));
        }
        Object applicant = this.getModel().getValue("applicant");
        //购方发起
        if (BUYER_APPLY.equals(applicant)) {
            //进项发票
            try {
                QFilter qFilter = getRimCommonFilter();
                if (!QueryServiceHelper.exists("rim_inv_electric", qFilter.toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据选择",  "RedConfirmBillAddDialogPlugin_17", "imc-sim-formplugin"));
                    return;
                }
                Map<String, Object> customParams = new HashMap<>(4);
                // The action id "rim_inv_electric" is what closedCallBack uses to recognise this
                // picker's result.
                RedConfirmBillHelper.openListPage(this,qFilter,"rim_inv_electric", "rim_inv_electric", customParams, "进项发票池");
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
        } else {
            //销项电子发票动态表单列表
            Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
            QFilter baseFilter = new QFilter("invoicetype", "=", originalInvoiceType);
            // The seller list shows only invoices of the chosen type with status "0" in the
            // selected org and with a remaining red amount above zero. Its action id is
            // "originalinvoiceno".
            QFilter qFilter = baseFilter.and("invoicestatus", "=", "0")
                    .and("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")))
                    .and("remainredamount", ">", BigDecimal.ZERO);

            RedConfirmBillHelper.openListPage(this,qFilter, "sim_choose_vatinvoice", "originalinvoiceno",null, "销项开票列表");
        }
    }

    /**
     * Builds the same three conditions that the buyer branch of checkOriInvoice enforces, so a row
     * picked from this list passes those checks.
     */
    private QFilter getRimCommonFilter() {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        //进项发票
        return new QFilter("type", "=", "0")
                .and("invoice_status", "=", "0")
                .and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
    }

    /**
     * Handles the picker result by action id. Only the first selected primary key is used, and
     * only the needed fields are loaded. A null return, meaning the picker closed without a
     * selection, leaves the model and cache unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "rim_inv_electric":
                if (closedCallBackEvent.getReturnData() != null) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0],
                            "rim_inv_electric", "invoice_no");

                    this.getView().getModel().setValue("originalinvoiceno", dynamicObject.get("invoice_no"));
                    // The cached id and key are provisional: checkOriInvoice replaces them from
                    // its own lookup when the user confirms.
                    this.getPageCache().put("id", dynamicObject.getPkValue().toString());
                    this.getPageCache().put("billKey", "rim_inv_electric");
                }
                break;
            case "originalinvoiceno":
                if (closedCallBackEvent.getReturnData() != null) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0],
                            "sim_vatinvoice", "invoicecode,invoiceno");

                    // Code and number both come from the selected sim_vatinvoice row, so the
                    // seller branch of checkOriInvoice can match on both.
                    this.getView().getModel().setValue("originalinvoicecode", dynamicObject.get("invoicecode"));
                    this.getView().getModel().setValue("originalinvoiceno", dynamicObject.get("invoiceno"));
                    this.getPageCache().put("id", dynamicObject.getPkValue().toString());
                    this.getPageCache().put("billKey", "sim_vatinvoice");
                }
                break;
            default:
        }
    }
}
