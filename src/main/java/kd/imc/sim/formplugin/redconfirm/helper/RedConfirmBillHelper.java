package kd.imc.sim.formplugin.redconfirm.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;

/**
 * 红字确认单处理
 */
public class RedConfirmBillHelper {

    /**
     * 由红字确认单生成待开的红字发票：取确认单的销购方、原蓝票、金额及明细，红字确认单编号记为信息表编号
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(redConfirm, invoice, false, true, true);
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        invoice.set("orderno", UUID.next());
        invoice.set("billno", redConfirm.getString("billno"));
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
            DynamicObject otherOrg = TaxUtils.getOrgDynamicObjectByTaxNo(redConfirm.getString("2".equals(applicant) ? "buyertaxno" : "salertaxno"));
            long otherOrgId = DynamicObjectUtil.getDynamicObjectLongValue(otherOrg);
            if (otherOrgId == 0L || otherOrgId == orgId || BusinessDataServiceHelper.load("sim_red_confirm_bill", "id",
                    new QFilter("govuuid", "=", redConfirm.getString("govuuid")).and("org", "=", otherOrgId).toArray()).length > 0) {
                continue;
            }
            DynamicObject assigned = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
            DynamicObjectUtil.copyDynamicObject(redConfirm, assigned, false, true, true);
            assigned.set("id", DBServiceHelper.genGlobalLongId());
            assigned.set("org", otherOrgId);
            assigned.set("useorg", otherOrgId);
            assigned.set("createorg", otherOrgId);
            ImcSaveServiceHelper.save(assigned);
        }
    }
}
