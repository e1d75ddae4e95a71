/*
 * Handles the callback when the seller address picker closes on the invoicing page. It loads the
 * chosen invoice setting and copies its seller address and bank values into the page model.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票界面子页面关闭回调处理
 */
public class CreateInvoiceViewCloseCallBackControl {

    private CreateInvoiceViewCloseCallBackControl() {
    }

    /**
     * 销方地址电话、银行账号选择回调：以所选开票设置（sim_invoice_setting）回填销方地址电话、开户行及账号
     */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // An empty selection, for example when the picker is closed without choosing, leaves the
        // form unchanged.
        if (rows.isEmpty()) {
            return;
        }
        // Only the first selected row is used. If the setting has since been deleted, loadSingle
        // yields null and nothing is filled in.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_invoice_setting");
        if (setting != null) {
            view.getModel().setValue("saleraddr", setting.get("saleraddr"));
            view.getModel().setValue("salerbank", setting.get("salerbank"));
        }
    }
}
