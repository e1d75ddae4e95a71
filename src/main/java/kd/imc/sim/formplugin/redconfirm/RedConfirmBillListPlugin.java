/*
 * Guards and routes the actions on a list of red confirmation bills ("sim_red_confirm_bill").
 * Before a toolbar click or an operation runs, the selected bills are reloaded and checked against
 * the tax number of the organization in play. That organization is the first selected main org or,
 * failing that, the request's current org. A failed check either cancels the event with a tip or
 * throws KDBizException. After operations the list is refreshed, and a successful red-flush either
 * issues several bills in one batch or opens the issue page for one. beforeRed can pause the
 * red-flush on a confirm box by storing a JSON payload in the page cache under
 * "cancelOrRedArInvoiceBillPks", which confirmCallBack reads back on Yes; dialogs opened here are
 * matched by callback id in closedCallBack.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;

/**
 * 红字确认单列表页面插件
 */
public class RedConfirmBillListPlugin extends AbstractListPlugin {
    /**
     * Static logger used for info-level traces of the login, confirm and refuse branches.
     */
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillListPlugin.class);

    /**
     * Routes by toolbar item key before the click takes effect. Submit checks that the selection
     * shares one seller tax number and then the login state. Revoke, confirm and refuse only check
     * the login state for the org's tax number. Any other key passes unchecked.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("btn_submit".equals(evt.getItemKey())) {
            checkSubmit(evt);
        } else if ("btn_revoke".equals(evt.getItemKey()) || "btn_confirm".equals(evt.getItemKey()) || "btn_refuse".equals(evt.getItemKey())) {
            checkLogin(evt);
        }
    }

    /**
     * Takes the tax number for the login check from the organization rather than from the bills.
     * It uses the first selected main org id, or the request's current org when none is selected;
     * e.g. with selected main orgs [100, 200] the seller tax number of org 100 is checked. An
     * empty selection returns without cancelling, so the click goes on.
     */
    private void checkLogin(BeforeItemClickEvent evt) {
        LOGGER.info("确认、撤销、拒绝都需要进行登录检测...");
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            return;
        }
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId())
                : selectedMainOrgIds.get(0);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        Map<String, Object> params = new HashMap<>(4);
        params.put("salertaxno", saleInfo.getSaleTaxNo());
        // The click is cancelled only when the helper reports that a login is needed for this tax
        // number; closedCallBack answers a "bdm_tax_login" close by invoking the item kept here.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            getPageCache().put("bdm_tax_login", evt.getItemKey());
            evt.setCancel(true);
        }
    }

    /**
     * Unlike checkLogin, takes the tax number from the bills themselves, loading only their
     * "salertaxno" field. All selected bills must share one value: with tax numbers A, A and B the
     * distinct array has length 2, so the tip asking for a single tax number is shown and the
     * click is cancelled. A bill with an empty or missing tax number counts
     * as its own distinct value.
     */
    private void checkSubmit(BeforeItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            return;
        }
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(
            "sim_red_confirm_bill", "salertaxno",
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
        String[] salerTaxNo = Stream.of(redConfirms).map(redconfirm -> redconfirm.getString("salertaxno")).distinct()
                .toArray(String[]::new);
        if (salerTaxNo.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一税号进行操作", "RedConfirmBillListPlugin_1", "imc-sim-formplugin"));
            evt.setCancel(true);
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("salertaxno", salerTaxNo[0]);
        // With exactly one tax number, the login check runs for it and cancels the click when a
        // login is needed.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            getPageCache().put("bdm_tax_login", evt.getItemKey());
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The org passed to the add and download dialogs follows the same fallback as checkLogin;
        // it is computed even for other item keys.
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Map<String, Object> map = new HashMap<>(4);
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId())
                : selectedMainOrgIds.get(0);
        map.put("org", orgId);
        if ("btn_add".equals(evt.getItemKey())) {
            // The same key is passed twice here; closedCallBack switches on
            // "sim_red_confirm_bill_add" and "sim_red_confirm_bill_down" to act on the data each
            // dialog returns.
            ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add",
                    "sim_red_confirm_bill_add");
        } else if ("btn_download".equals(evt.getItemKey())) {
            ViewUtil.openDialog(this, map, "sim_red_confirm_bill_down",
                    "sim_red_confirm_bill_down");
        }
    }

    /**
     * Dispatches on the operation key. The Chinese verb passed to beforeConfirmOrRefuse fills the
     * %s in its tip and error texts, so confirm and refuse share one check. Keys not listed,
     * btn_submit among them, pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        switch (operateKey) {
            case "btn_red":
                LOGGER.info("红冲...btn_red");
                beforeRed(args);
                break;
            case "btn_confirm":
                LOGGER.info("确认...btn_confirm");
                beforeConfirmOrRefuse(args, "确认");
                break;
            case "btn_refuse":
                LOGGER.info("拒绝...btn_refuse");
                beforeConfirmOrRefuse(args, "拒绝");
                break;
            case "btn_revoke":
                beforeRevoke(args);
                break;
            default:
                break;
        }
    }

    /**
     * Revoke needs every selected bill to pass redConfirmBillRevokeCheck. That check throws on the
     * first bill that fails, which aborts the whole operation with that bill's message. The
     * per-bill check runs before the status-uniformity check, so a bill-level error is reported
     * first even when statuses also differ.
     */
    private void beforeRevoke(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter("id", "in", pks).toArray());
        // Null or empty when none of the selected keys matches a stored bill; the operation is
        // then cancelled with a tip.
        if (redConfirms == null || redConfirms.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择红字确认单进行【撤销】操作", "RedConfirmBillListPlugin_40", "imc-sim-formplugin"));
            args.setCancel(true);
            return;
        }

        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId())
                : selectedMainOrgIds.get(0);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

        // Each bill is checked against the org's tax number, not against a tax number read from
        // the bills.
        for (DynamicObject redObject : redConfirms) {
            // 判断是否符合撤销
            redConfirmBillRevokeCheck(redObject, saleInfo.getSaleTaxNo());
        }

        String[] confirmStatusArray = Stream.of(redConfirms)
                .map(redConfirm -> redConfirm.getString("confirmstatus")).distinct().toArray(String[]::new);
        // All bills must share one non-empty confirmstatus. Two bills with statuses X and Y give
        // length 2, and two bills both missing the status give one empty entry; both cases cancel.
        if (confirmStatusArray.length != 1 || StringUtils.isEmpty(confirmStatusArray[0])) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择【确认状态】一致的红字确认单进行【撤销】操作", "RedConfirmBillListPlugin_41", "imc-sim-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Shared check for confirm and refuse, run after requiring one non-empty confirmstatus.
     * SELLER_CONFIRM needs a single seller tax number and BUYER_CONFIRM a single buyer tax number,
     * and that number must equal the org's tax number ignoring case. A mismatch with the org
     * throws KDBizException, while mixed tax numbers or any other status only cancel with a tip.
     * Example: SELLER_CONFIRM bills with seller tax numbers A and A under an org whose tax number
     * is a pass.
     */
    private void beforeConfirmOrRefuse(BeforeDoOperationEventArgs args, String tipMsg) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter("id", "in", pks).toArray());
        if (redConfirms == null || redConfirms.length == 0) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请选择红字确认单进行【%s】操作", "RedConfirmBillListPlugin_42",
                                    "imc-sim-formplugin"),
                            tipMsg));
            args.setCancel(true);
            return;
        }

        String[] confirmStatusArray = Stream.of(redConfirms)
                .map(redConfirm -> redConfirm.getString("confirmstatus")).distinct().toArray(String[]::new);
        if (confirmStatusArray.length != 1 || StringUtils.isEmpty(confirmStatusArray[0])) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请选择【确认状态】一致的红字确认单进行【%s】操作", "RedConfirmBillListPlugin_43",
                            "imc-sim-formplugin"), tipMsg));
            args.setCancel(true);
            return;
        }

        // Both distinct arrays are built up front; each branch below reads only one of them.
        String[] sellerTaxNoArray = Stream.of(redConfirms)
                .map(redConfirm -> redConfirm.getString("salertaxno")).distinct().toArray(String[]::new);

        String[] buyerTaxNoArray = Stream.of(redConfirms)
                .map(redConfirm -> redConfirm.getString("buyertaxno")).distinct().toArray(String[]::new);

        // Same org fallback as checkLogin; its tax number is what the bills' seller or buyer must
        // match.
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId())
                : selectedMainOrgIds.get(0);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

        String confirmStatus = confirmStatusArray[0];

        if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode())) {
            // 被确认方为销售方
            if (sellerTaxNoArray.length != 1) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请选择销方信息一致的红字确认单数据进行【%s】操作", "RedConfirmBillListPlugin_44",
                                "imc-sim-formplugin"), tipMsg));
                args.setCancel(true);
                return;
            }
            // Throwing here, rather than cancelling with a tip, surfaces the mismatch as a
            // business error that stops the operation.
            if (!StringUtils.equalsIgnoreCase(sellerTaxNoArray[0], saleInfo.getSaleTaxNo())) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("组织关联税号与红字确认单的销方信息不一致，不能进行【%s】操作",
                                "RedConfirmBillListPlugin_45", "imc-sim-formplugin"), tipMsg));
            }

            if (StringUtils.equalsIgnoreCase(saleInfo.getSaleTaxNo(), sellerTaxNoArray[0])) {
                // 本企业是销方
                LOGGER.info("购方录入待销方确认...");
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("红字确认单状态为【%1$s】,本企业为【购方】,不可【%2$s】",
                                        "RedConfirmBillListPlugin_46", "imc-sim-formplugin"),
                                RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus), tipMsg));
                args.setCancel(true);
            }
        } else if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())) {
            // 被确认方为购买方
            if (buyerTaxNoArray.length != 1) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请选择购方信息一致的红字确认单数据进行【%s】操作", "RedConfirmBillListPlugin_47",
                                "imc-sim-formplugin"), tipMsg));
                args.setCancel(true);
                return;
            }

            // Mirror of the seller branch, using the buyer tax number.
            if (!StringUtils.equalsIgnoreCase(buyerTaxNoArray[0], saleInfo.getSaleTaxNo())) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("组织关联税号与红字确认单的购方信息不一致，不能进行【%s】操作",
                                "RedConfirmBillListPlugin_48", "imc-sim-formplugin"), tipMsg));
            }

            if (StringUtils.equalsIgnoreCase(saleInfo.getSaleTaxNo(), buyerTaxNoArray[0])) {
                // 本企业是购方
                LOGGER.info("销方录入待购方确认...");
            } else {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("红字确认单状态为【%1$s】,本企业为【销方】,不可【%2$s】",
                                        "RedConfirmBillListPlugin_49", "imc-sim-formplugin"),
                                RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus), tipMsg));
                args.setCancel(true);
            }
        } else {
            // Any other status cannot be confirmed or refused;
            // RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus) fills %1$s and tipMsg fills
            // %2$s.
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("红字确认单状态为【%1$s】,不可【%2$s】", "RedConfirmBillListPlugin_30", "imc-sim-formplugin"),
                    RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus), tipMsg));
            args.setCancel(true);
        }
    }

    /**
     * Pre-check for red-flush, in which each bill must pass these checks in order: the partial-red
     * check, a confirmstatus of ALL_CONFIRM or NO_CONFIRM, an issuestatus that is neither ok nor
     * underway, an uploadstatus of "1" and a status of "C" or "D". The first failure throws and
     * aborts. The selection must then share one applicant and one org, and the org's tax number
     * must equal the first bill's seller tax number. A confirm box may then take over from the
     * cancelled operation.
     */
    private void beforeRed(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();

        Object[] pks = listSelectedData.getPrimaryKeyValues();
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter("id", "in",
                        pks).toArray());
        try {
            // Turns the helper's MsgException into a KDBizException carrying the same error
            // message, so the operation stops with that text.
            BotpHelper.checkRedConfirmPartRed(redConfirms);
        } catch (MsgException me) {
            throw new KDBizException(me.getErrorMsg());
        }

        // 申请方、组织
        HashSet<Object> applicantSet = new HashSet<>();
        // Each HashSet keeps one entry per distinct value, null included; e.g. applicants p, p and
        // q give size 2. The size test runs only after the loop, so a status error on any bill is
        // reported before a grouping error.
        HashSet<Object> orgSet = new HashSet<>();
        for (DynamicObject redConfirm : redConfirms) {
            applicantSet.add(redConfirm.get("applicant"));
            orgSet.add(redConfirm.get("org"));
            Object confirmStatus = redConfirm.get("confirmstatus");
            // confirmStatus is read as Object, so it passes only when it equals the enum's bill
            // code, type included.
            if (!RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)
                    && !RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus)) {
                throw new KDBizException(ResManager.loadKDString("只有无需确认或购销双方已确认才能进行红冲",
                        "RedConfirmBillListPlugin_50", "imc-sim-formplugin"));
            }
            Object issueStatus = redConfirm.get("issuestatus");
            if (IssueStatusEnum.ok.getCode().equals(issueStatus) || IssueStatusEnum.underway.getCode().equals(issueStatus)) {
                throw new KDBizException(ResManager.loadKDString("已开票或开票中不允许红冲",
                        "RedConfirmBillListPlugin_51", "imc-sim-formplugin"));
            }
            String uploadStatus = redConfirm.getString("uploadstatus");
            // Comparing from the literal means a missing uploadstatus fails the check instead of
            // throwing NullPointerException.
            if (!"1".equals(uploadStatus)) {
                throw new KDBizException(
                        ResManager.loadKDString("非已录入的不允许红冲", "RedConfirmBillListPlugin_52", "imc-sim-formplugin"));
            }
            String status = redConfirm.getString("status");
            // Same literal-first comparison; any status other than "C" or "D", empty included, is
            // rejected.
            if (!"C".equals(status) && !"D".equals(status)) {
                throw new KDBizException(
                        ResManager.loadKDString("只有已审核或无需审批才能进行红冲", "RedConfirmBillListPlugin_53", "imc-sim-formplugin"));
            }
        }
        if (applicantSet.size() > 1 || orgSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只支持选择相同组织，和相同申请方的红字确认单进行批量红冲,请重新选择",
                    "RedConfirmBillListPlugin_54", "imc-sim-formplugin"));
        }

        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId())
                : selectedMainOrgIds.get(0);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

        // Only the first bill's seller tax number is compared, and with case-sensitive equals.
        if (!saleInfo.getSaleTaxNo().equals(redConfirms[0].getString("salertaxno"))) {
            throw new KDBizException(
                    ResManager.loadKDString("组织关联税号与该红字确认单税号不一致，不能进行红冲操作", "RedConfirmBillListPlugin_21", "imc-sim-formplugin"));
        }

        // A positive "billPksSize" in the helper's JSON leads to the question about reversing the
        // receivables linked to billing applications; zero lets the red-flush continue without it.
        JSONObject param = BotpHelper.cancelOrRedArInvoice(redConfirms, CancelRedEum.ISSUE_RED_CONFIRM);
        Integer billPksSize = param.getInteger("billPksSize");
        if (billPksSize > 0) {
            // The whole JSON is cached as text so confirmCallBack can hand it to
            // BotpHelper.cancelOrRedInvoice after the user answers.
            getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
            // 是否冲销开票申请单相关联的应收单
            ViewUtil.openNormalConfirm(this,
                    ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedConfirmBillListPlugin_55", "imc-sim-formplugin"),
                    "cancelOrRedArInvoice");
            // Cancelling stops this run of btn_red. On Yes, confirmCallBack performs the reversal
            // and the issuing itself instead of re-running the operation.
            args.setCancel(true);
        }
    }

    /**
     * Refreshes the list after submit, revoke, confirm, refuse and rollback. A successful btn_red
     * issues several bills in one batch or opens the issue page for a single bill. A successful
     * trackup hands the selected keys to BillHelper.trackup.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "btn_submit":
            case "btn_revoke":
            case "btn_confirm":
            case "btn_refuse":
            case "rollback":
                getView().invokeOperation("refresh");
                break;
            case "btn_red":
                // The selection is read from the list view, not from the event, and its size
                // decides between batch issuing and the single-bill page.
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    if (selectedRows.size() > 1) {
                        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                                new QFilter("id", "in", primaryKeyValues).toArray());
                        try {
                            RedConfirmBillHelper.batchIssueRedConfirm(redConfirms);
                        } finally {
                            getView().invokeOperation("refresh");
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交开票成功",
                                "RedConfirmBillListPlugin_56", "imc-sim-formplugin"));
                    } else {
                        openIssuePage();
                    }
                }
                break;
            case "trackup":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    BillHelper.trackup(this, "sim_red_confirm_bill",
                            ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the issue page for the row under the cursor, passing its primary key as "id" and the
     * first selected main org, else the current org, as "sellerOrgPk". closedCallBack refreshes the list when
     * "sim_red_confirmbill_issue" comes back as the action id.
     */
    private void openIssuePage() {
        ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        Map<String, Object> param = new HashMap<>(4);
        param.put("id", selectedRow.getPrimaryKeyValue());
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        param.put("sellerOrgPk", CollectionUtils.isEmpty(selectedMainOrgIds) ? Long.valueOf(RequestContext.get().getOrgId())
                : selectedMainOrgIds.get(0));
        ViewUtil.openMainNewTabPage(this, null, param,
                "sim_red_confirmbill_issue", "sim_red_confirmbill_issue");
    }

    /**
     * Clicking an invoice number opens that invoice in place of the default link action. The
     * invoice is looked up in "sim_vatinvoice" by the bill's invoiceno together with an empty
     * invoicecode; with no match nothing is shown.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("invoiceno".equals(args.getFieldName())) {
            args.setCancel(true);
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    "sim_red_confirm_bill", "invoiceno");
            QFilter qFilter = new QFilter("invoicecode", "=", "")
                    .and("invoiceno", "=", redConfirmBill.getString("invoiceno"));
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                    qFilter.toArray());
            if (invoice != null) {
                // The first load reads only the listed properties; the invoice is reloaded by
                // primary key without a field list before it is shown.
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                InvoiceQueryControl.showInvoiceView(this, invoice);
            }
        }
    }

    /**
     * Continues a red-flush paused by beforeRed, but only on a Yes to the "cancelOrRedArInvoice"
     * box. The cached JSON is passed to BotpHelper.cancelOrRedInvoice first, then the bills are
     * issued the same way as after a successful btn_red. Any other answer leaves the cancelled
     * operation as it was.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        if (MessageBoxResult.Yes == result && "cancelOrRedArInvoice".equals(callBackId)) {
            String paramStr = this.getPageCache().get("cancelOrRedArInvoiceBillPks");
            BotpHelper.cancelOrRedInvoice(paramStr, "sim_red_confirm_bill");
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Same split as afterDoOperation: more than one selected row issues in a batch with a
            // refresh in finally, and a single row opens the issue page.
            if (selectedRows.size() > 1) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                        new QFilter("id", "in", primaryKeyValues).toArray());
                try {
                    RedConfirmBillHelper.batchIssueRedConfirm(redConfirms);
                } finally {
                    getView().invokeOperation("refresh");
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("提交开票成功",
                        "RedConfirmBillListPlugin_56", "imc-sim-formplugin"));
            } else {
                openIssuePage();
            }
        }
    }

    /**
     * Closing the new-bill page or the issue page refreshes the list even when there is no return
     * data; every other action id needs non-null return data. A map from the add dialog opens a
     * new bill, a "bdm_tax_login" close runs the item that asked for the login, and a request from the download dialog
     * starts a download task. A "dispatchTask" close is handed to the task's own close callback.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("sim_red_confirm_bill".equals(closedCallBackEvent.getActionId())
                || "sim_red_confirmbill_issue".equals(closedCallBackEvent.getActionId())) {
            getView().invokeOperation("refresh");
            return;
        } else if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sim_red_confirm_bill_add":
                // The add dialog's return data is cast unchecked to a map, and that map becomes
                // the new bill's custom parameters.
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                openRedConfirmAddPage(this, returnData);
                break;
            // 登录成功回调
            case "bdm_tax_login":
                getView().invokeOperation(getPageCache().get("bdm_tax_login"));
                break;
            case "sim_red_confirm_bill_down":
                // The download dialog's return data is cast straight to the request DTO, so that
                // dialog must return this type or the cast fails.
                AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO) closedCallBackEvent.getReturnData();
                new RedConfirmBillDownloadTask().dispatchTask(this, request, "红字确认单下载");
                break;
            case "dispatchTask":
                RedConfirmBillDownloadTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;
            default:
                return;
        }
    }

    /**
     * Static so other form plugins can open the new-bill page too. It opens "sim_red_confirm_bill"
     * in ADDNEW status in a main tab, with the given map as custom parameters. The close callback
     * is registered on the passed plugin under the action id "sim_red_confirm_bill", which this
     * class's closedCallBack answers with a refresh.
     */
    public static void openRedConfirmAddPage(AbstractFormPlugin that, Map<String, Object> returnData) {
        BillShowParameter billParam = new BillShowParameter();
        billParam.setStatus(OperationStatus.ADDNEW);
        billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billParam.setFormId("sim_red_confirm_bill");
        billParam.setCloseCallBack(new CloseCallBack(that, "sim_red_confirm_bill"));
        billParam.setCustomParams(returnData);
        that.getView().showForm(billParam);
    }

    /**
     * Throws KDBizException when the org's tax number may not revoke this bill, and returns
     * otherwise. The tax number must match the buyer or the seller ignoring case, and
     * confirmstatus "01" is never revocable. When isLqptChannel(taxNo) holds and the status is
     * "04", enteridentity "0" blocks the seller and "1" blocks the buyer; in every other case "0"
     * allows only the seller and "1" only the buyer. Example: outside that channel, with
     * enteridentity "0" and taxNo equal only to the buyer, the 购方 message is thrown. Any other
     * enteridentity value passes.
     */
    public void redConfirmBillRevokeCheck(DynamicObject redObject, String taxNo) {
        if (!StringUtils.equalsIgnoreCase(redObject.getString("buyertaxno"), taxNo) && !StringUtils.equalsIgnoreCase(redObject.getString("salertaxno"), taxNo)) {
            throw new KDBizException(ResManager.loadKDString("组织关联税号与红字确认单的购方、销方信息不一致，不能进行【撤销】操作",
                    "RedConfirmBillListPlugin_57", "imc-sim-formplugin"));
        }

        String enterIdentity = redObject.getString("enteridentity");
        String confirmStatus = redObject.getString("confirmstatus");
        if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.NO_CONFIRM.getBillCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "红字确认单【%1$s】状态为【%2$s】,不可【撤销】",
                    "RedConfirmBillListPlugin_58", "imc-sim-formplugin"), redObject.getString("number"), RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
        }

        // The channel check is evaluated first, for every bill that got this far, whatever its
        // status.
        if (EnterpriseHelper.isLqptChannel(taxNo) && StringUtils.equals(confirmStatus, RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())) {
            // 乐企渠道的
            if (StringUtils.equals(enterIdentity, "0")) {
                // Inverse of the general rule below: here matching the seller is what blocks
                // revoking.
                if (StringUtils.equalsIgnoreCase(taxNo, redObject.getString("salertaxno"))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【销方】,不可【撤销】",
                                            "RedConfirmBillListPlugin_59", "imc-sim-formplugin"),
                                    redObject.getString("number"), RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
                }
            } else if (StringUtils.equals(enterIdentity, "1")) {
                if (StringUtils.equalsIgnoreCase(taxNo, redObject.getString("buyertaxno"))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】",
                                            "RedConfirmBillListPlugin_60", "imc-sim-formplugin"),
                                    redObject.getString("number"), RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
                }
            }
        } else {
            if (StringUtils.equals(enterIdentity, "0")) {
                // Negated test: a tax number that is not the seller's is rejected, so with
                // identity "0" only the seller may revoke.
                if (!StringUtils.equalsIgnoreCase(taxNo, redObject.getString("salertaxno"))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【购方】,不可【撤销】",
                                            "RedConfirmBillListPlugin_60", "imc-sim-formplugin"),
                                    redObject.getString("number"), RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
                }
            } else if (StringUtils.equals(enterIdentity, "1")) {
                // Likewise, with identity "1" only the buyer may revoke.
                if (!StringUtils.equalsIgnoreCase(taxNo, redObject.getString("buyertaxno"))) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("红字确认单【%1$s】状态为【%2$s】,本企业为【销方】,不可【撤销】",
                                            "RedConfirmBillListPlugin_59", "imc-sim-formplugin"),
                                    redObject.getString("number"), RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
                }
            }
        }
    }
}
