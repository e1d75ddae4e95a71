/*
 * Converts a blue invoice into an unsaved red invoice ready to be issued. All values are copied
 * first and then overridden: a new id and order number, the red issue type, and the blue code,
 * number and issue time kept as references. Issue results are blanked and the header and detail
 * amounts are negated.
 */
package kd.imc.sim.formplugin.issuing.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;

/**
 * 红字发票处理
 */
public class RedInvoiceUtil {

    private RedInvoiceUtil() {
    }

    /**
     * 由蓝票生成待开的红票：票面、明细取蓝票，金额、税额、数量取负，记原蓝票代码号码，取新订单号
     *
     * @param fullRed 全额红冲（明细剩余可红冲金额清零）
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoice, boolean fullRed) {
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // Copying happens before any override, so every field set below replaces the copied blue
        // value.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, red, false, true, true);
        red.set("id", DBServiceHelper.genGlobalLongId());
        red.set("orderno", UUID.next());
        red.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        red.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        red.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        red.set("originalissuetime", blueInvoice.get("issuetime"));
        // The red invoice's own code, number, issue time and statuses are cleared because they are
        // filled in only when it is issued.
        red.set("invoicecode", "");
        red.set("invoiceno", "");
        red.set("issuetime", null);
        red.set("issuestatus", null);
        red.set("invoicestatus", null);
        red.set("remainredamount", java.math.BigDecimal.ZERO);
        // Example: a blue invoice with amount 100.00, tax 13.00 and total 113.00 gives -100.00,
        // -13.00 and -113.00.
        for (String field : new String[] {"invoiceamount", "totaltax", "totalamount"}) {
            red.set(field, blueInvoice.getBigDecimal(field).negate());
        }
        for (DynamicObject item : red.getDynamicObjectCollection("items")) {
            for (String field : new String[] {"num", "amount", "tax", "taxamount"}) {
                // Only quantity, amount, tax and tax-inclusive amount are negated per row. Unit
                // prices stay positive.
                item.set(field, item.getBigDecimal(field).negate());
            }
            // Remaining red-able values are zeroed only for a full red reversal. Otherwise the
            // values copied from the blue rows stay as they were.
            if (fullRed) {
                item.set("itemremainredamount", java.math.BigDecimal.ZERO);
                item.set("itemremainredtax", java.math.BigDecimal.ZERO);
            }
        }
        return red;
    }
}
