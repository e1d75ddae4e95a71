/*
 * Backs a dialog that collects query conditions for downloading red confirmation bills and hands
 * them back to the form that opened it. The apply-time range defaults to the first day of the
 * current month through now, and the org comes from the show parameter. Pressing btnok first
 * checks the download permission and the seller's login in beforeClick, cancelling on failure.
 * click then builds the request DTO, returns it to the parent and closes the dialog. When a login
 * is needed, closedCallBack builds the same request after the bdm_tax_login dialog returns data.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;

/**
 * 申请红字信息表 查询并下载界面
 */
public class RedConfirmBillDownloadPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Date date = new Date();
        this.getModel().setValue("applytime_start",DateUtils.getFirstDateOfMonth(date));
        this.getModel().setValue("applytime_end",date);
        this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParam("org"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Map<String, Object> params = new HashMap<>(4);
        try{
            // 1、用户操作权限判断：需要有下载权限
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
            PermissionHelper.checkPermission("sim","sim_red_confirm_bill",orgId,ImcPermItemEnum.ITEM_DOWNLOAD);

            // 2、登录状态判断：根据组织的销方税号判断是否已建立登录凭证，未建立则取消操作
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            params.put("salertaxno", saleInfo.getSaleTaxNo());
        }catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            evt.setCancel(true);
            return;
        }

        // Reached only when both checks passed; a needed login cancels the click, and the download
        // resumes in closedCallBack.
        if(AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt){
        downloadRedConfirmBill();
    }

    private void downloadRedConfirmBill() {
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        request.setIdentity((String) this.getModel().getValue("applicantfw"));
        request.setStartDate(DateUtils.format((Date) this.getModel().getValue("applytime_start")));
        request.setEndDate(DateUtils.format((Date) this.getModel().getValue("applytime_end")));
        request.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
        request.setOtherSideName((String) this.getModel().getValue("otherSideName"));

        // 将查询条件返回给父页面
        this.getView().returnDataToParent(request);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // A closed dialog with no returned data is ignored.
        if(closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            downloadRedConfirmBill();
        }
    }

}
