/*
 * Shows the special business type field only when the model's invoice type is a fully digital
 * invoice. On red bills that field is also locked, because its value comes from the original blue
 * invoice.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 数电特定业务：特定业务类型只对数电发票显示
 */
public class AllESpecialTypeControl {

    private AllESpecialTypeControl() {
    }

    /**
     * @param plugin     单据插件
     * @param isRedBill 红字单据的特定业务取自原蓝票，不可修改
     */
    public static void showOrHideFields(AbstractFormPlugin plugin, boolean isRedBill) {
        boolean allE = InvoiceUtils.isAllEInvoice((String) plugin.getModel().getValue("invoicetype"));
        plugin.getView().setVisible(allE, "specialtype");
        // Locking applies only while the field is shown; a non-fully-digital red bill just hides
        // it.
        if (allE && isRedBill) {
            plugin.getView().setEnable(Boolean.FALSE, "specialtype");
        }
    }
}
