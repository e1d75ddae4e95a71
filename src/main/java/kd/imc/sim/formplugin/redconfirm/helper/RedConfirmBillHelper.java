/*
 * Helpers for red confirmation bills across their life cycle. They open a filtered invoice picker
 * and fill a new bill from a chosen blue invoice. They issue red invoices for confirmed bills and
 * turn a bill into a pending red invoice. They build the apply request and page and detail queries
 * for the tax platform, failing on any unsuccessful response. They copy an uploaded bill to the
 * counterparty organisation and save downloaded bills, updating only the status of ones already
 * stored.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;

/**
 * 红字确认单处理
 */
public class RedConfirmBillHelper {

    /**
     * 打开发票列表选择页：只列符合条件的发票，选择结果以回调标识返回
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callBackId, Map<String, Object> customParams, String caption) {
        // The picker receives its filter as the string form of the QFilter under the custom
        // parameter "filter". That parameter is put after the caller's parameters, so it replaces
        // any "filter" entry the caller supplied.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.getCustomParams().put("filter", filter.toString());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is registered with the calling plugin and callBackId, and the
        // selection comes back to that plugin under this id.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 由原蓝票填红字确认单：票面信息取原蓝票，明细为各行剩余可红冲的数量、金额、税额（取负数）
     *
     * @param billKey 原蓝票来源：sim_vatinvoice 销项发票，其余为进项发票池
     */
    public static void initRedConfirmBillFromInvoice(AbstractFormPlugin plugin, DynamicObject invoice, String billKey) {
        IDataModel model = plugin.getModel();
        // All header and row writes happen inside one beginInit and endInit block, so the edit
        // handlers do not recompute the values filled in here.
        model.beginInit();
        for (String field : new String[] {"salername", "salertaxno", "buyername", "buyertaxno", "invoicetype", "drawer", "reviewer", "payee", "specialtype"}) {
            model.setValue(field, invoice.get(field));
        }
        model.setValue("originalinvoicecode", invoice.get("invoicecode"));
        model.setValue("originalinvoiceno", invoice.get("invoiceno"));
        model.setValue("originalissuetime", invoice.get("issuetime"));
        model.setValue("originalinvoicetype", invoice.get("invoicetype"));
        model.setValue("hsbz", "0");
        // A fresh bill number and the status for code "1" mark the result as a new draft, whatever
        // the blue invoice held.
        model.setValue("billno", UUID.next());
        model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
        // Existing rows are cleared first, so choosing another blue invoice replaces the rows
        // rather than adding to them.
        model.deleteEntryData("items");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject blueItem : invoice.getDynamicObjectCollection("items")) {
            // Discount rows (row type "1") and rows with nothing left to reverse are skipped. A
            // fully reversed invoice therefore gives no rows and zero totals.
            if ("1".equals(blueItem.getString("rowtype")) || blueItem.getBigDecimal("itemremainredamount").signum() <= 0) {
                continue;
            }
            int row = model.createNewEntryRow("items");
            DynamicObject item = model.getEntryEntity("items").get(row);
            for (String field : new String[] {"goodsname", "goodscode", "specification", "unit", "taxrate", "unitprice", "taxunitprice"}) {
                item.set(field, blueItem.get(field));
            }
            // Example: a blue row with 2 remaining, amount 100.00 and tax 13.00 becomes quantity
            // -2, amount -100.00, tax -13.00 and tax-inclusive amount -113.00.
            item.set("num", blueItem.getBigDecimal("itemremainrednum").negate());
            item.set("amount", blueItem.getBigDecimal("itemremainredamount").negate());
            item.set("tax", blueItem.getBigDecimal("itemremainredtax").negate());
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            // The blue row's id and sequence are stored so that each red row can be traced back to
            // the line it reverses.
            item.set("originalinvoiceitemid", blueItem.getPkValue());
            item.set("originseq", blueItem.get("seq"));
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // Header totals are the sums of the generated negative rows.
        model.setValue("invoiceamount", amount);
        model.setValue("totaltax", tax);
        model.setValue("totalamount", amount.add(tax));
        model.endInit();
    }

    /**
     * 批量开具红字确认单的红字发票，有失败时抛出其错误
     */
    public static void batchIssueRedConfirm(DynamicObject[] redConfirms) {
        // All bills go through one "issue" operation call. If any fails, every error message is
        // joined with newlines into one exception.
        OperationResult result = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", redConfirms, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(String.join("\n", result.getErrors()));
        }
    }

    /**
     * 由红字确认单生成待开的红字发票：取确认单的销购方、原蓝票、金额及明细，红字确认单编号记为信息表编号
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The copy comes first and the fields below override it. The confirmation bill's number
        // becomes the invoice's info code, and the invoice code and number stay blank until the
        // invoice is issued.
        DynamicObjectUtil.copyDynamicObject(redConfirm, invoice, false, true, true);
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        invoice.set("orderno", UUID.next());
        invoice.set("billno", redConfirm.getString("billno"));
        // The organisation reference is reduced to its long id for the orgid field.
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org")));
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        invoice.set("infocode", redConfirm.getString("number"));
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuestatus", null);
        return invoice;
    }

    /**
     * 组装乐企红字确认单申请：销购方、录入方（申请方为销方时 0，否则 1）、原蓝票号码、冲红金额、税额及原因
     */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirm) {
        request.setXsfnsrsbh(redConfirm.getString("salertaxno"));
        request.setGmfnsrsbh(redConfirm.getString("buyertaxno"));
        // An applicant of "2" is sent as "0" and every other applicant as "1". download maps "0"
        // back to "2".
        request.setLrfsf("2".equals(redConfirm.getString("applicant")) ? "0" : "1");
        request.setLzfphm(redConfirm.getString("originalinvoiceno"));
        request.setHzcxje(redConfirm.getBigDecimal("invoiceamount"));
        request.setHzcxse(redConfirm.getBigDecimal("totaltax"));
        request.setChyydm(redConfirm.getString("redreason"));
    }

    /**
     * 分配红字确认单：对方（申请方为销方时为购方，否则为销方）税号属于本系统另一组织时，为该组织生成一张同一税局确认单的红字确认单，供其确认或拒绝；已分配的不再生成
     *
     * @param orgId       申请组织
     * @param applicant   申请方：2 销方，其余购方
     * @param redConfirms 已上传的红字确认单
     */
    public void assignRedConfirm(long orgId, String applicant, List<DynamicObject> redConfirms) {
        for (DynamicObject redConfirm : redConfirms) {
            // The counterparty is the buyer when the applicant is "2" and the seller otherwise.
            // The counterparty's tax number is used to find an organisation in this system.
            DynamicObject otherOrg = TaxUtils.getOrgDynamicObjectByTaxNo(redConfirm.getString("2".equals(applicant) ? "buyertaxno" : "salertaxno"));
            long otherOrgId = DynamicObjectUtil.getDynamicObjectLongValue(otherOrg);
            // Skipped when no organisation has that tax number (id 0), when it is the applying
            // organisation itself, or when that organisation already holds a bill with the same
            // government id. This makes repeated calls add no duplicates.
            if (otherOrgId == 0L || otherOrgId == orgId || BusinessDataServiceHelper.load("sim_red_confirm_bill", "id",
                    new QFilter("govuuid", "=", redConfirm.getString("govuuid")).and("org", "=", otherOrgId).toArray()).length > 0) {
                continue;
            }
            DynamicObject assigned = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
            // The copy keeps every value except the new id and the three organisation fields,
            // which move to the counterparty. Each copy is saved on its own.
            DynamicObjectUtil.copyDynamicObject(redConfirm, assigned, false, true, true);
            assigned.set("id", DBServiceHelper.genGlobalLongId());
            assigned.set("org", otherOrgId);
            assigned.set("useorg", otherOrgId);
            assigned.set("createorg", otherOrgId);
            ImcSaveServiceHelper.save(assigned);
        }
    }

    /** 乐企红字确认单分页查询：销方税号及分页 */
    public static RedConfirmDownloadHeadRequest formatLqRequest(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
        lqRequest.setNsrsbh(saleInfo.getSaleTaxNo());
        lqRequest.setPageNumber(request.getPage());
        lqRequest.setPageSize(request.getPageSize());
        return lqRequest;
    }

    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // sendLq throws on a failed response. The returned data is cast to the expected response
        // type.
        return (RedConfirmDownloadHeadResponse) sendLq(new LqptService().send(request));
    }

    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        return (RedConfirmDetailResponse) sendLq(new LqptService().send(request));
    }

    private static Object sendLq(LqptResponse response) {
        if (!response.success()) {
            // The platform's description becomes the business exception message, so callers see
            // the platform's own error text.
            throw new KDBizException(response.getDescription());
        }
        return response.getData();
    }

    /** 乐企红字确认单明细转为数电下载结果 */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse detail) {
        AllEleRedConfirmDownLoadResponseDTO redConfirm = new AllEleRedConfirmDownLoadResponseDTO();
        redConfirm.setGovRedConfirmBillUuid(detail.getUuid());
        redConfirm.setRedConfirmBillNo(detail.getHzfpxxqrdbh());
        redConfirm.setRedConfirmBillStatus(detail.getHzqrxxztDm());
        redConfirm.setSalerTaxNo(detail.getXsfnsrsbh());
        redConfirm.setSalerName(detail.getXsfmc());
        redConfirm.setBuyerTaxNo(detail.getGmfnsrsbh());
        redConfirm.setEnterIdentity(detail.getLrfsf());
        redConfirm.setRedConfirmEnterDate(detail.getLrrq());
        redConfirm.setOriginalInvoiceNo(detail.getLzfphm());
        redConfirm.setInvoiceAmount(detail.getHzcxje());
        redConfirm.setTotalTax(detail.getHzcxse());
        return redConfirm;
    }

    /**
     * 保存下载的红字确认单：组织内已有同一税局确认单的只更新确认状态，否则新增已上传、未开票的红字确认单
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> redConfirms) {
        List<DynamicObject> bills = new ArrayList<>(redConfirms.size());
        for (AllEleRedConfirmDownLoadResponseDTO redConfirm : redConfirms) {
            // Bills are matched by government id within the requesting organisation only. The same
            // id held in another organisation gets its own new bill.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", null,
                    new QFilter("govuuid", "=", redConfirm.getGovRedConfirmBillUuid()).and("org", "=", request.getOrgId()).toArray());
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                bill.set("id", DBServiceHelper.genGlobalLongId());
                bill.set("billno", redConfirm.getRedConfirmBillNo());
                bill.set("orderno", UUID.next());
                bill.set("org", request.getOrgId());
                bill.set("useorg", request.getOrgId());
                bill.set("createorg", request.getOrgId());
                bill.set("govuuid", redConfirm.getGovRedConfirmBillUuid());
                bill.set("number", redConfirm.getRedConfirmBillNo());
                bill.set("salertaxno", redConfirm.getSalerTaxNo());
                bill.set("salername", redConfirm.getSalerName());
                bill.set("buyertaxno", redConfirm.getBuyerTaxNo());
                bill.set("originalinvoiceno", redConfirm.getOriginalInvoiceNo());
                bill.set("invoiceamount", redConfirm.getInvoiceAmount());
                bill.set("totaltax", redConfirm.getTotalTax());
                bill.set("totalamount", redConfirm.getInvoiceAmount().add(redConfirm.getTotalTax()));
                bill.set("enteridentity", redConfirm.getEnterIdentity());
                // Enter identity "0" is stored as applicant "2" and any other value as "1", the
                // reverse of buildRedConfirmApply.
                bill.set("applicant", "0".equals(redConfirm.getEnterIdentity()) ? "2" : "1");
                // The entry date must be in "yyyy-MM-dd HH:mm:ss" form to be parsed.
                bill.set("uploaddate", DateUtils.stringToDate(redConfirm.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
                bill.set("uploadstatus", "1");
                bill.set("issuestatus", "2");
                bill.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            }
            // The confirmation status is refreshed for both new and existing bills. For an
            // existing bill this is the only field changed.
            bill.set("confirmstatus", redConfirm.getRedConfirmBillStatus());
            bills.add(bill);
        }
        // All bills from this download are saved together in one call after the loop.
        ImcSaveServiceHelper.save(bills);
    }
}
