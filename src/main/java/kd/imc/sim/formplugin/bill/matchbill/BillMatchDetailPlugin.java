/*
 * Drives the detail form where a negative source bill's items are matched to items of blue
 * (original) invoices. Each bill item row in the sim_original_bill_item grid owns sub-entry rows
 * in subentryentity. Most handlers act on the first selected bill item row, or row 0 if none is
 * selected, and on the first selected sub-entry row. Clicking oriinvoiceno checks the bill item
 * and opens a filtered blue invoice list. That list's close callback opens an item picker, and the
 * picker's callback fills the sub-entry row and updates the item and bill match statuses. The
 * address fields open lookup lists whose callbacks copy seller or buyer contact data back into the
 * form.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;

/**
 * 原始单据匹配明细界面插件
 *
 */
public class BillMatchDetailPlugin extends AbstractFormPlugin {

    /**
     * Serves as the field key, the click listener key and the close callback action id passed to
     * the invoice list, so all three uses depend on this one value.
     */
    private static final String ORIINVOICENO  = "oriinvoiceno";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(ORIINVOICENO,"saleraddr","buyeraddr");
        this.addItemClickListeners("save");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selects the first bill item row once data is bound, so the sub-entry grid shows that
        // item's lines and later handlers start with a selected row.
        EntryGrid entryGrid = this.getControl("sim_original_bill_item");
        entryGrid.selectRows(0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        // Adding a sub-entry line is refused when the current bill item's itemmatchstatus is "1",
        // meaning it is already fully matched.
        if ("newsubentry".equals(operateKey)) {
            // 匹配成功的明细不允许增行
            int selectRow = getBillItemSelectRow();
            Object itemMatchStatus = this.getModel().getValue("itemmatchstatus", selectRow);
            if ("1".equals(itemMatchStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("匹配成功的明细不能增行。", "BillMatchDetailPlugin_0", "imc-sim-formplugin"));
                args.setCancel(true);
            }
        } else if ("deletesubentry".equals(operateKey)) {
            // 删除明细行校验
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            // Reads only the first selected sub-entry row; the array index throws if no row is
            // selected, so a selection is a precondition here and in the other sub-entry handlers.
            int selectRow = subEntryGrid.getSelectRows()[0];
            Object pushStatus = this.getModel().getValue("pushstatus", selectRow);
            if ("1".equals(pushStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("已下推的不允许删行 。", "BillMatchDetailPlugin_1", "imc-sim-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 原蓝票号码不允许置空，置空时恢复原值
        if (ORIINVOICENO.equals(e.getProperty().getName())) {
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            int selectRow = subEntryGrid.getSelectRows()[0];
            // The cast assumes the field holds a String; a blank new value is replaced by the old
            // value on the selected sub-entry row, so the blue invoice number can be changed but
            // not cleared.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("oriinvoiceno", e.getChangeSet()[0].getOldValue(), selectRow);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        // After a sub-entry line is deleted, both the current bill item and the whole bill return
        // to "-1". The deleted line may have carried part of the matched amount, and the status is
        // only set to "1" again by a new pick.
        if ("deletesubentry".equals(operateKey)) {
            // 匹配状态更新
            getModel().setValue("itemmatchstatus", "-1", this.getBillItemSelectRow());
            getModel().setValue("matchstatus", "-1");
        }
    }

    private Object getOrgId() {
        // Falls back to the current request's organization when the org field is empty; otherwise
        // the field's object is reduced to its long id.
        Object orgId = this.getModel().getValue("org");
        orgId = null == orgId ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        return orgId;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case ORIINVOICENO: {
                clickOriInvoiceNo();
                break;
            }
            case "saleraddr": {
                // 查询销方地址电话
                QFilter qFilter = new QFilter("taxno", "=", this.getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            }
            case "buyeraddr": {
                // 查询购方地址电话
                Object orgId = getOrgId();
                // The buyer title dialog receives the organization and the buyer name as custom
                // parameters, and its result is handled by closeCallBackBuyerAddr.
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", orgId);
                customParams.put("name", this.getModel().getValue("buyername"));
                ViewUtil.openDialog(this, "购方抬头信息列表", customParams,
                        "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 匹配原蓝票代码、号码
     */
    private void clickOriInvoiceNo() {
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        // Sub-entry rows with pushstatus "1" have already been pushed, so their blue invoice is
        // not re-chosen.
        Object pushStatus = this.getModel().getValue("pushstatus", subEntryGrid.getSelectRows()[0]);
        if ("1".equals(pushStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("已下推的不允许编辑 。", "BillMatchDetailPlugin_3",
                    "imc-sim-formplugin"));
            return;
        }

        //选蓝前校验单据明细的必录字段值
        int selectRow = getBillItemSelectRow();
        // index is the 1-based row number shown in the messages; for example, selected row 2 is
        // reported as row 3.
        int index = selectRow + 1;
        IDataModel model = getModel();
        IFormView view = getView();
        BigDecimal itemAmount = (BigDecimal) model.getValue("amount",selectRow);
        BigDecimal itemTax = (BigDecimal) model.getValue("tax",selectRow);
        // The value is concatenated with an empty string before the emptiness check, so the check
        // sees the text form of whatever the field holds.
        if (StringUtils.isEmpty(model.getValue("goodscode", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税收分类编码不能为空", "BillMatchDetailPlugin_13",
                    "imc-sim-formplugin"), index));
            return;
        }
        if (StringUtils.isEmpty(model.getValue("goodsname", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税收分类编码不能为空", "BillMatchDetailPlugin_13",
                    "imc-sim-formplugin"), index));
            return;
        }
        if (StringUtils.isEmpty(model.getValue("taxrate", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税率不能为空", "BillMatchDetailPlugin_14",
                    "imc-sim-formplugin"), index));
            return;
        }
        // The amount must be nonzero and pass bigDecimalIsNegativeValue, and the tax must pass the
        // same check; the first failing check shows its message and stops.
        if(MathUtils.isZero(itemAmount)){
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细金额不能为0", "BillMatchDetailPlugin_15",
                    "imc-sim-formplugin"), index));
            return;
        }
        if(!MathUtils.bigDecimalIsNegativeValue(itemAmount)){
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细金额不能大于0", "BillMatchDetailPlugin_16",
                    "imc-sim-formplugin"), index));
            return;
        }
        if(!MathUtils.bigDecimalIsNegativeValue(itemTax)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税额不能大于0", "BillMatchDetailPlugin_17",
                    "imc-sim-formplugin"), index));
            return;
        }

        // 查询同销方、购方、税率的正常蓝字发票
        QFilter qFilter = new QFilter("salertaxno", "=", model.getValue("salertaxno"));
        qFilter.and("buyertaxno", "=", model.getValue("buyertaxno"));
        qFilter.and("invoicestatus", "=", "0");
        qFilter.and("salertaxno", "=", model.getValue("salertaxno"));
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        // 数电发票在匹配设置允许时，同时匹配税控的普票或专票蓝字
        String invoiceType = (String)getModel().getValue("invoicetype");
        // The type list starts with the bill's own invoice type, so by default only invoices of
        // that exact type are offered.
        List<String> invoiceTypes = new ArrayList<>();
        invoiceTypes.add(invoiceType);
        // For fully electronic types, the match rule is reloaded with only its canredtaxcontrol
        // flag. When that flag is true, the normal paper types are added for ALL_E_NORMAL and the
        // special types for any other fully electronic type.
        if(InvoiceUtils.isAllEInvoice(invoiceType)){
            // 蓝票关联推送规则
            DynamicObject matchRule = (DynamicObject) model.getValue("matchrule");
            if (matchRule != null) {
                // 获取匹配设置单据体，查询当前发票是否支持匹配票控
                matchRule = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "canredtaxcontrol", new QFilter("id", "=", matchRule.getPkValue()).toArray());
                if (matchRule != null && matchRule.getBoolean("canredtaxcontrol")) {
                    if(InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)){
                        invoiceTypes.addAll(InvoiceUtils.getNormalInvoiceType());
                    }else {
                        invoiceTypes.addAll(InvoiceUtils.getSpecialInvoiceType());
                    }
                }
            }
        }
        qFilter.and("invoicetype", "in", invoiceTypes);
        // 匹配明细税率一致的蓝票
        qFilter.and("items.taxrate", "=", model.getValue("taxrate", selectRow));

        // The selection returns to closedCallBack under the ORIINVOICENO action id and continues
        // in jumpChooseBlueItemPage.
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", ORIINVOICENO);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A null result means the opened page returned nothing, for example when it was closed
        // without a choice, so no action branch runs.
        if (null == returnData) {
            return;
        }
        switch (event.getActionId()) {
            case "oriinvoiceno": {
                // 选择蓝票号回调
                jumpChooseBlueItemPage((ListSelectedRowCollection) returnData);
                break;
            }
            case "sim_choose_invoice_item": {
                // 选择蓝票明细回调
                closeCallbackChooseBlueItem((JSONObject) returnData);
                break;
            }
            case "close_call_back_seller_bank_addr": {
                //回显销方地址、电话
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, this.getView());

                break;
            }
            case "close_call_back_buyer_bank_addr": {
                closeCallBackBuyerAddr(event);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 弹出选择蓝票明细页面
     *
     * @param returnData
     */
    private void jumpChooseBlueItemPage(ListSelectedRowCollection returnData) {
        // Only the first selected primary key is used, and it is cast to Long.
        Long fid = (Long) returnData.getPrimaryKeyValues()[0];
        // 选择蓝票明细
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("blueInvoiceFid", fid);
        // The bill item's tax rate is passed along with the chosen invoice id, so the item picker
        // can use it for the same tax-rate match.
        customParams.put("taxRate", this.getModel().getValue("taxrate", this.getBillItemSelectRow()));
        ViewUtil.openDialog(this, "选择蓝票明细",
                customParams, "sim_choose_invoice_item", "sim_choose_invoice_item");
    }

    private int getBillItemSelectRow() {
        EntryGrid entryGrid = this.getControl("sim_original_bill_item");
        // Defaults to row 0 when nothing is selected, so callers always get a usable index as long
        // as the grid has rows.
        int selectRow = 0;
        if (entryGrid.getSelectRows().length > 0) {
            selectRow = entryGrid.getSelectRows()[0];
        }
        return selectRow;
    }

    /**
     * 回填明细
     *
     * @param json
     */
    private void closeCallbackChooseBlueItem(JSONObject json) {
        int billItemSelectRow = getBillItemSelectRow();
        BigDecimal itemAmount = (BigDecimal) this.getModel().getValue("amount", billItemSelectRow);

        // 已分配的原蓝票明细
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        int selectRow = subEntryGrid.getSelectRows()[0];
        DynamicObject[] dataEntitys = subEntryGrid.getEntryData().getDataEntitys();
        // Sums oriitemamount over the other sub-entry rows of the current bill item. The row being
        // filled is skipped, so picking again for it does not count its old amount.
        BigDecimal totalOriItemAmount = BigDecimal.ZERO;
        for (int i = 0; i < dataEntitys.length; i++) {
            if (selectRow != i) {
                DynamicObject dataEntity = dataEntitys[i];
                totalOriItemAmount = totalOriItemAmount.add(dataEntity.getBigDecimal("oriitemamount"));
            }
        }
        // 原负数票明细匹配金额 绝对值
        BigDecimal oriItemRemainAmount = itemAmount.abs().subtract(totalOriItemAmount);

        // 计算当前蓝票未分配金额
        BigDecimal remainRedAmount = json.getBigDecimal("itemremainredamount");
        // Subtracts from the blue item's itemremainredamount the amounts already assigned to any
        // sub-entry row of any bill item that carries the same invoice code and number. Only the
        // row being filled is skipped.
        DynamicObject matchBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection mergeItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < mergeItems.size(); i++) {
            DynamicObject mergeItem = mergeItems.get(i);
            // 已分配的原蓝票明细
            DynamicObjectCollection subItems = mergeItem.getDynamicObjectCollection("subentryentity");
            for (int j = 0; j < subItems.size(); j++) {
                DynamicObject subItem = subItems.get(j);
                if (i == billItemSelectRow && j == selectRow) {
                    continue;
                }
                // 原蓝票一致，明细不同
                if(subItem.getString("oriinvoicecode").equals(json.getString("invoicecode"))
                    && subItem.getString("oriinvoiceno").equals(json.getString("invoiceno"))) {
                    remainRedAmount = remainRedAmount.subtract(subItem.getBigDecimal("oriitemamount"));
                }
            }
        }

        // A remaining amount of zero or less means the chosen blue invoice has nothing left to
        // allocate, so the row is left unchanged.
        if (remainRedAmount.compareTo(BigDecimal.ZERO) <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前发票已全部匹配完，无法选择", "BillMatchDetailPlugin_12",
                    "imc-sim-formplugin"));
            return;
        }

        IDataModel model = this.getModel();
        // Copies the chosen blue item's identity, prices, tax rate and descriptive fields into the
        // selected sub-entry row before any amounts are set.
        model.setValue("oriinvoiceid", json.get("oriinvoiceid"), selectRow);
        model.setValue("oriitemid", json.get("oriitemid"), selectRow);
        model.setValue("oriitemseq", json.get("oriitemseq"), selectRow);
        model.setValue("oriinvoicecode", json.get("invoicecode"), selectRow);
        model.setValue("oriinvoiceno", json.get("invoiceno"), selectRow);
        model.setValue("oriitemunitprice", json.get("unitprice"), selectRow);
        model.setValue("oritaxrate", json.get("taxrate"), selectRow);
        model.setValue("oriitemtaxunitprice", json.get("taxunitprice"), selectRow);
        model.setValue("oriitemgoodsname", json.get("goodsname"), selectRow);
        model.setValue("oriitemspecification", json.get("specification"), selectRow);
        model.setValue("oriitemunit", json.get("unit"), selectRow);
        // 计算原蓝字发票金额
        boolean isMatch = false;
        BigDecimal amount = remainRedAmount;
        // The row takes the smaller of the two remainders. Example: bill item amount -100 with
        // other lines totalling 30 gives 70; blue remainder 200 minus 50 used elsewhere gives 150.
        // Since 70 <= 150, amount is 70 and the item counts as matched. With a blue remainder of
        // 40, amount would be 40 and the item stays unmatched.
        if (oriItemRemainAmount.compareTo(remainRedAmount) <= 0) {
            amount = oriItemRemainAmount.abs();
            isMatch = true;
        }
        model.setValue("oriitemamount", amount, selectRow);
        // 计算原蓝字发票明细税额
        BigDecimal tax = json.getBigDecimal("tax");
        // 计算原蓝字发票明细数量
        BigDecimal num = json.getBigDecimal("num");
        // 按匹配金额重新计算税额和数量
        if (amount.compareTo(json.getBigDecimal("amount")) < 0) {
            // Example: amount 70 with tax rate 0.13 gives 9.10 after rounding half-up to two
            // places. The quantity is derived from amount and unit price only when a nonzero unit
            // price is present.
            tax = amount.multiply(new BigDecimal(json.getString("taxrate"))).setScale(2, BigDecimal.ROUND_HALF_UP);
            if(!MathUtils.isNullOrZero(json.getBigDecimal("unitprice"))){
                num = UnitPriceHelper.calcPriceOrNum(amount, json.getBigDecimal("unitprice"));
            }
        }

        model.setValue("oriitemtax",
                tax, selectRow);
        model.setValue("oriitemnum", num, selectRow);
        // The bill item's status records whether this pick covered its whole remaining amount.
        model.setValue("itemmatchstatus", isMatch ? "1" : "-1", billItemSelectRow);

        //明细选项存在匹配失败的明细时，单据也未匹配，直接返回处理
        if (!isMatch) {
            model.setValue("matchstatus", "-1");
            return;
        }

        //所有明细都匹配成功时，更新单据匹配状态
        for (int i = 0; i < mergeItems.size(); i++) {
            if (billItemSelectRow == i) {
                continue;
            }
            DynamicObject mergeItem = mergeItems.get(i);
            isMatch = isMatch && "1".equals(mergeItem.getString("itemmatchstatus"));
        }
        if (isMatch) {
            model.setValue("matchstatus", "1");
        }
    }

    private void closeCallBackBuyerAddr(ClosedCallBackEvent event) {
        // The returned map supplies the buyer address and bank, which always overwrite the form
        // fields.
        Map<String, Object> customParams = (Map<String, Object>) event.getReturnData();
        if(customParams != null){
            getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
            getModel().setValue("buyerbank", customParams.get("buyerbank"));
            // 邮箱、手机号均为空时才回填
            String email = (String)this.getModel().getValue("buyeremail");
            String phone = (String)this.getModel().getValue("buyerphone");
            // Email and phone are copied only when both are empty on the form, so a value the user
            // already entered in either field is kept.
            if(StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)){
                getModel().setValue("buyeremail", customParams.get("buyeremail"));
                getModel().setValue("buyerphone", customParams.get("buyerphone"));
            }

        }
    }



}
