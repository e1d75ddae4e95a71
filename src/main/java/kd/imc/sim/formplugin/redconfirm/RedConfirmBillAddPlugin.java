/*
 * Backs the red confirmation bill entry form, either filled from a source invoice or started blank
 * for an organisation. afterCreateNewData reads the "id", "org", "billKey", "applicant" and
 * "redreason" show parameters. It passes the resolved org id through the page cache to
 * afterBindData, which writes the org fields and locks item columns according to the red reason.
 * Item edits arrive in propertyChanged and are sent to RedConfirmBillAddControl or editTax for
 * recalculation. On submit, beforeItemClick saves first, then checks the tax-bureau login, and
 * closedCallBack runs btn_submit again once the bdm_tax_login dialog returns data.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.helper.RimInvoiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.AllESpecialTypeControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillAddControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字信息表
 */
public class RedConfirmBillAddPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Show parameter naming the entity the source invoice is loaded from; blank means
     * sim_vatinvoice.
     */
    private static final String BILL_KEY = "billKey";
    private static final String BTN_ADDROW = "addrow";
	private static final String EDIT_TAX="edittax";
    private static final String BTN_SUBMIT = "btn_submit";
    /**
     * Item columns locked by default when the red reason is none of sales return, service cut or
     * sales discount.
     */
    private static final String[] ITEM_DISABLE_KEY = new String[]{"num", "taxamount"};

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAddPlugin.class);

    /**
     * Precondition: the "id" parameter must be a numeric string, because Long.parseLong throws on
     * null or non-numeric text; "0" selects the blank-bill branch.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //根据表单传参携带过来的组织的创建和使用默认都为当前组织。
        getModel().setValue("applicant", formShowParameter.getCustomParam("applicant"));
        getModel().setValue("redreason", formShowParameter.getCustomParam("redreason"));
        String invoiceIdStr = (String) formShowParameter.getCustomParam("id");
        long invoiceId = Long.parseLong(invoiceIdStr);
        LOGGER.info("redConfirmBillOrg" + formShowParameter.getCustomParam("org"));
        String orgPk = (String) formShowParameter.getCustomParam("org");

        // 如果 orgPk 是 null 或者字面上的值"null"，设为"0"以避免解析错误。
        if (StringUtils.isBlank(orgPk) || "null".equalsIgnoreCase(orgPk)) {
            // A blank or literal "null" org parses as 0, and 0 is what ends up in the page cache.
            orgPk = "0";
        }
        Long orgId = Long.parseLong(orgPk);
        String billKey = (String) formShowParameter.getCustomParam(BILL_KEY);
        if (0L != invoiceId) {
            if (StringUtils.isBlank(billKey)) {
                billKey = "sim_vatinvoice";
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, billKey);
            if (!"sim_vatinvoice".equals(billKey)) {
                // A source from any other entity is converted to invoice form, so the init helper
                // and the "invoicetype" read below see one shape.
                invoice = RimInvoiceHelper.createInvoiceByRim(invoice);
            }
            RedConfirmBillHelper.initRedConfirmBillFromInvoice(this, invoice, billKey);
            String invoiceType = (String) invoice.get("invoicetype");
            // Normal types map to the all-electronic normal code and special types to the
            // all-electronic special code; any other type keeps whatever
            // initRedConfirmBillFromInvoice set.
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                getModel().setValue("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                getModel().setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
            // Header fields copied from the invoice are locked so they stay as the invoice had
            // them.
            getView().setEnable(Boolean.FALSE, "originalinvoicecode", "originalinvoiceno", "originalissuetime", "specialtype",
                    "buyername", "buyertaxno", "salername", "salertaxno", "hsbz", "invoicetype", "drawer", "reviewer", "payee");
            if (!"sim_vatinvoice".equals(billKey)) {
                // The item tax column starts locked for non-VAT sources; the edittax toolbar item
                // unlocks it again.
                setItemTaxEnable(false);
            }
        } else {
            // No source invoice: the status comes from the bill status table, and the buyer comes
            // from the organisation's bound enterprise.
            String billStatus = BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1");
            getModel().setValue("status", billStatus);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            if (null == org) {
                getView().showErrorNotification(ResManager.loadKDString("所选组织未引入发票云!", "RedConfirmBillAddPlugin_0", "imc-sim-formplugin"));
                // Returning here skips the page-cache write at the end, so afterBindData sets no
                // org fields.
                return;
            }
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            if (null == epInfo) {
                getView().showErrorNotification(ResManager.loadKDString("所选组织未绑定企业信息", "RedConfirmBillAddPlugin_1", "imc-sim-formplugin"));
                return;
            }
            String epName = epInfo.getString("name");
            String epTaxNo = epInfo.getString("number");
            getModel().setValue("buyername", epName);
            getModel().setValue("buyertaxno", epTaxNo);
            // The bill number is a 14-digit yyyyMMddHHmmss timestamp followed by a 6-character
            // random suffix, 20 characters in all.
            String billNo = DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(6, true, false);
            getModel().setValue("billno", billNo);
        }
        // Hands the org id to afterBindData, which reads it back from the page cache.
        getPageCache().put("org", String.valueOf(orgId));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Blank when afterCreateNewData returned early on a missing org or enterprise, and then
        // the three org fields are left unset.
        String orgStr = this.getPageCache().get("org");
        if (StringUtils.isNotBlank(orgStr)) {
            long orgId = Long.parseLong(orgStr);
            getModel().setValue("org", orgId);
            getModel().setValue("useorg", orgId);
            getModel().setValue("createorg", orgId);
        }

        AllESpecialTypeControl.showOrHideFields(this, true);
        // Marks the model unchanged, so the values this plugin has written so far are not counted
        // as user edits.
        this.getModel().setDataChanged(false);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String invoiceIdStr = (String) formShowParameter.getCustomParam("id");
        // Column locking applies only to bills built from a source invoice, meaning a present and
        // nonzero "id".
        if (StringUtils.isNotEmpty(invoiceIdStr)) {
            long invoiceId = Long.parseLong(invoiceIdStr);
            if (0L != invoiceId) {
                // 根据冲红原因设置明细中不可编辑的字段
                Object redReason = this.getModel().getValue("redreason");
                String[] disableKey = ITEM_DISABLE_KEY;
                // Sales return locks only taxamount, service cut adds no lock, sales discount
                // locks only num, and any other reason keeps both defaults.
                if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)) {
                    disableKey = new String[]{"taxamount"};
                } else if (RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redReason)) {
                    disableKey = null;
                } else if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
                    disableKey = new String[]{"num"};
                }
                setItemValueAndDisable(disableKey);
            }
        }

        // 单据表头按钮处理
        Object uploadStatus = this.getModel().getValue("uploadstatus");
        // An uploadstatus of "1" hides both the save and submit buttons.
        if ("1".equals(uploadStatus)) {
            getView().setVisible(false, "bar_save", "btn_submit");
        }

    }

    /**
     * For a sales discount, every row's num, unitprice and taxunitprice are cleared first. Then
     * num is locked on each row where it is null or zero, and the given columns are locked on
     * every row unless the array is null.
     */
    private void setItemValueAndDisable(String[] disableKey) {
        boolean emptyFlag = false;
        Object redReason = this.getModel().getValue("redreason");
        if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
            emptyFlag = true;
        }
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject itemObject = itemList.get(i);
            if (emptyFlag) {
                itemObject.set("num", "");
                itemObject.set("unitprice", "");
                itemObject.set("taxunitprice", "");
            }
            if (MathUtils.isNullOrZero(itemObject.getBigDecimal("num"))) {
                getView().setEnable(Boolean.FALSE, i, "num");
            }
            if (null != disableKey) {
                getView().setEnable(Boolean.FALSE, i, disableKey);
            }
        }
        // Writes the edited rows back and refreshes the grid, so the cleared values show on
        // screen.
        this.getModel().setValue("items", itemList);
        getView().updateView("items");
    }

    @Override
    public void registerListener(EventObject e) {
        // 赋予按钮事件
        addItemClickListeners("tbmain", "advcontoolbarap");
        // 清单行上的清单编号和清单名称都需要监听前后事件
        addClickListeners("goodscode", "goodsname");
        // 税收编码设置前后F7事件
        // 启用选择类型的监听
        addF7SelectListener("goodsid", "taxratecodeid");

    }

    /**
     * Attaches this plugin as the before- and after-F7 listener; a key with no matching control is
     * skipped.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Unlocks the tax column on every row currently in the grid.
            case EDIT_TAX:
                setItemTaxEnable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Only btn_submit goes past this point; edittax is handled in itemClick instead.
        if (!BTN_SUBMIT.equals(evt.getItemKey())) {//重点核查操作，排除处理
            return;
        }
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case EDIT_TAX:
                setItemTaxEnable(true);
                break;
            case BTN_SUBMIT:
                submitRedConfirm(evt);
                break;
            case BTN_ADDROW:

                break;
            default:
                break;
        }
    }

    /**
     * Touches only the rows that exist at call time.
     */
    private void setItemTaxEnable(boolean editAble) {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            getView().setEnable(editAble, i, "tax");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //实体变更事件：
        String name = e.getProperty().getName();

        // Only the first entry of the change set is used, and numeric fields are cast straight to
        // BigDecimal. The edited row is the row of that change.
        ChangeData changeData = e.getChangeSet()[0];
        int editIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (name) {
            case "num":
                // 数量变动带动单价和不含税金额变化
                RedConfirmBillAddControl.editNum(this, editIndex, (BigDecimal) newValue,(BigDecimal) oldValue);
                break;
            case "amount":
                //不含税金额变动带动单价和数量变化
                RedConfirmBillAddControl.editAmount(this, editIndex, (BigDecimal) newValue,(BigDecimal) oldValue);
                break;
            case "unitprice":
                // 单价变动带动不含税金额变化
                RedConfirmBillAddControl.editUnitPrice(this, editIndex, (BigDecimal) newValue,(BigDecimal) oldValue);
                break;
            case "taxunitprice":
                // 含税单价变动带动税额和带税金额变化
                RedConfirmBillAddControl.editTaxUnitPrice(this, editIndex, (BigDecimal) newValue,(BigDecimal) oldValue);
                break;
            case "taxamount":
                RedConfirmBillAddControl.editTaxAmount(this, editIndex, (BigDecimal) newValue,(BigDecimal) oldValue);

                break;
            case "tax":
                // 税额变动带动不含税金额变化
                editTax(editIndex, (BigDecimal) newValue,(BigDecimal) oldValue);
                break;
            case "taxrate":
                // 税率变动时,影响带税金额变化
                RedConfirmBillAddControl.editTaxRate(this, editIndex, (String) newValue);
                break;
            case "invoicetype":
                // Copies the new type into originalinvoicetype and sets iselepaper to "1" for
                // paper types and "0" for all others.
                getModel().setValue("originalinvoicetype",newValue);
                if (InvoiceUtils.isPaperInvoice((String) newValue)) {
                    this.getModel().setValue("iselepaper", "1");
                }else {
                    this.getModel().setValue("iselepaper", "0");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 编辑明细税额
     *
     * @param editIndex 编辑行
     * @param newTax    明细税额
     */
    private void editTax(int editIndex, BigDecimal newTax, BigDecimal oldTax) {
        // The writes that follow happen inside beginInit; endInit sits in finally, so the model
        // leaves that state even on an early return.
        getModel().beginInit();
        try {
            // Red-bill tax must be zero or negative; a positive value shows a 3-second tip and
            // puts the old tax back.
            if (BigDecimalUtil.greaterZero(newTax)) {
                getView().showTipNotification(ResManager.loadKDString("明细税额不能大于0", "RedConfirmBillAddPlugin_2", "imc-sim-formplugin"), 3000);
                getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            BigDecimal itemTaxAmount = (BigDecimal) getModel().getValue("taxamount", editIndex);
            // The tax's magnitude may not exceed the row's tax-inclusive amount; for example,
            // taxamount −50 with tax −60 is rejected.
            if (itemTaxAmount.abs().compareTo(newTax.abs()) < 0) {
                getView().showTipNotification(ResManager.loadKDString("明细税额绝对值不能大于含税金额绝对值", "RedConfirmBillAddPlugin_3", "imc-sim-formplugin"), 3000);
                getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            // The net amount is the tax-inclusive amount minus the tax. For example, taxamount
            // −113 with tax −13 gives amount −113 − (−13) = −100.
            BigDecimal itemAmount = itemTaxAmount.subtract(newTax);
            getModel().setValue("amount", itemAmount, editIndex);
        } finally {
            getModel().endInit();
        }
        // Dependent fields and header totals are recalculated only after an accepted edit; a
        // rejected value returns before this point.
        RedConfirmBillAddControl.updateField(this, editIndex, null);
        RedConfirmBillAddControl.countHeadAmount(this);
    }

    private void submitRedConfirm(BeforeItemClickEvent evt) {
        // The "save" cache flag exists only during this call, so afterDoOperation hides the save
        // message only for saves started here.
        this.getPageCache().put("save", "save");
        OperationResult operationResult = this.getView().invokeOperation("save", OperateOption.create());
        this.getPageCache().remove("save");
        // A failed save shows its error and cancels the submit click.
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            evt.setCancel(true);
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        String taxNo;
        // When applicant is "2" the seller's tax number is used, otherwise the buyer's; either way
        // it goes under the "salertaxno" key.
        if ("2".equals(this.getModel().getValue("applicant"))) {
            taxNo = (String) this.getModel().getValue("salertaxno");
        } else {
            taxNo = (String) this.getModel().getValue("buyertaxno");
        }
        params.put("salertaxno", taxNo);
        // When a login is needed the click is cancelled, and closedCallBack later runs btn_submit
        // after the bdm_tax_login dialog returns data.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            case "btn_submit":
                // The view is refreshed after every submit; the tax column is locked again only
                // when the submit succeeded.
                getView().invokeOperation("refresh");
                // 提交成功后，把明细税额设置为不可编辑
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "save":
                // Hides the save result message only when submitRedConfirm set the cache flag; a
                // plain save still shows it.
                if (StringUtils.isNotBlank(this.getPageCache().get("save"))) {
                    args.getOperationResult().setShowMessage(false);
                }
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "deleteentry":
                // Header totals are recomputed after rows are deleted.
                RedConfirmBillAddControl.countHeadAmount(this);
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId()) &&
                closedCallBackEvent.getReturnData() != null) {

            // Runs btn_submit through invokeOperation, not through beforeItemClick, once the login
            // dialog returns any non-null data.
            getView().invokeOperation("btn_submit");

        }
    }

    /**
     * 商品名称和商品编码的afterF7Select需要联动变化商品简称和商品编码
     *
     * @param event 事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        EntryGrid grid = (EntryGrid) getControl("items");
        int[] rows = grid.getSelectRows();
        // Does nothing when no grid row is selected, because the new value must be written to a
        // specific row.
        if (rows.length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];
        switch (key) {
            case "goodsid":
                RedConfirmBillAddControl.editGoodsId(this, event, selectRow);
                break;
            case "taxratecodeid":
                // The chosen tax-rate code's mergecode is copied into the row's goodscode.
                DynamicObject taxCode = (DynamicObject) this.getModel().getValue("taxratecodeid", selectRow);
                this.getModel().setValue("goodscode", taxCode.get("mergecode"), selectRow);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        // Goods may not be picked until the tax-inclusive flag hsbz is set; otherwise the F7 is
        // cancelled with a tip.
        if ("goodsid".equals(key) && StringUtils.isBlank(this.getModel().getValue("hsbz"))) {
            getView().showTipNotification(ResManager.loadKDString("请先设置含税标志", "RedConfirmBillAddPlugin_4", "imc-sim-formplugin"));
            e.setCancel(true);
        }
    }
    
}
