/*
 * Confirms matching for the negative source bills whose ids arrive in the "pks" custom parameter.
 * On creation it loads those bills, shows their count and totals, and preselects a match setting
 * for their organization. On confirm it returns the opener's own parameter map, extended with the
 * merge flags, red reason, match rule id and organization id, and then closes.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 原始单据匹配弹窗
 *
 */
public class NegativeBillMatchDialogPlugin extends AbstractFormPlugin  {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONArray jsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("pks");
        // Without pks, nothing is loaded and the label and fields stay at their defaults.
        if (Objects.isNull(jsonArray)) {
            return;
        }
        // Only the organization, the total amount and the tax fields are loaded, since nothing
        // else is used here.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "orgid", "invoiceamount", "totaltax"),
                new QFilter("id", "in", jsonArray.toArray()).toArray());
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            amountSum = amountSum.add(bill.getBigDecimal("invoiceamount"));
            taxSum = taxSum.add(bill.getBigDecimal("totaltax"));
        }
        // Both the match setting lookup and the organization field use the first loaded bill's
        // orgid.
        QFilter filter = ImcBaseDataHelper.getBillMatchSettingFilter(bills[0].get("orgid"));
        DynamicObject matchSetting = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "", filter.toArray());
        // When no setting matches, matchrule stays empty and the user must pick one before
        // confirming.
        if (matchSetting != null) {
            this.getModel().setValue("matchrule", matchSetting);
        }
        Label tipLabel = this.getControl("tiplabel");
        // Example: three bills whose amounts sum to 1234.565 are shown as 3 bills totalling
        // 1234.57, since both sums are rounded half-up to two places.
        tipLabel.setText(String.format(ResManager.loadKDString("本次待处理单据%1$s条，价税合计%2$s元，税额%3$s元。是否继续匹配？","NegativeBillMatchDialogPlugin_1",
                "imc-sim-formplugin"),
                bills.length,amountSum.setScale(2, BigDecimal.ROUND_HALF_UP),taxSum.setScale(2, BigDecimal.ROUND_HALF_UP)));
        this.getModel().setValue("orgid",bills[0].get("orgid"));
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if("btnok".equals(control.getKey())){
            // 校验匹配配置
            DynamicObject matchrule = (DynamicObject) this.getModel().getValue("matchrule");
            // Confirmation is blocked until a match rule is chosen, because its primary key is
            // sent back to the opener.
            if (matchrule == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配配置不能为空", "NegativeBillMatchDialogPlugin_0", "imc-sim-formplugin"));
                return;
            }
            // Reuses the map the dialog was opened with, so the original pks travel back to the
            // parent together with the new keys.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("ismergebill",getModel().getValue("ismergebill"));
            customParams.put("ismergebilldetail",getModel().getValue("ismergebilldetail"));
            customParams.put("redreason",getModel().getValue("redreason"));
            customParams.put("matchrule",matchrule.getPkValue());
            // The organization is returned as its long id rather than as the object held in the
            // field.
            customParams.put("orgid",DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")));
            // 返回数据给父页面并关闭当前弹窗
            getView().returnDataToParent(customParams);
            getView().close();
        }

    }
}
