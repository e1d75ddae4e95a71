/*
 * Logs the invoiced and uninvoiced amounts of ar_finarbill source bills at two points of a
 * write-back: after the source bills are read and after they are saved. Both hooks test the type
 * of the first source bill, pass each bill to logOneBill, then call the base hook. Any exception
 * raised in a hook, including from the base call, is caught and not rethrown.
 */
package kd.imc.sim.formplugin.bill.botp.wb;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FiBillWriteBackPlugin extends AbstractWriteBackPlugIn {
    private static final Log LOGGER = LogFactory.getLog(FiBillWriteBackPlugin.class);
    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
        try {
            DynamicObject[] bills = e.getSrcDataEntities();
            String way = "beforeWriteBack";
            if (bills.length > 0) {
                // The type is read from the first bill alone and applies to every bill in the
                // array.
                String billKey = bills[0].getDynamicObjectType().getName();
                if ("ar_finarbill".equalsIgnoreCase(billKey)) {
                    LOGGER.info(way);
                    LOGGER.info("afterWriteBack");
                    for (DynamicObject bill : bills) {
                        logOneBill(way, bill);
                    }
                }
            }
            super.afterReadSourceBill(e);
        } catch (Exception e1) {
        }
    }

    private void logOneBill(String way, DynamicObject bill) {
        JSONObject billData = new JSONObject();
        // Values are copied as read from the four amount fields, in invoiced and uninvoiced pairs,
        // first in plain then in local amounts.
        billData.put("glje", bill.get("invoicedamt"));
        billData.put("wglje", bill.get("uninvoicedamt"));
        billData.put("gljermb", bill.get("invoicedlocalamt"));
        billData.put("wgljermb", bill.get("uninvoicedlocalamt"));
        // Writes one line per bill, for example beforeWriteBack:{"glje":...}, so the two hooks'
        // entries can be told apart by their prefix.
        LOGGER.info(String.format("%s:%s", way, billData.toJSONString()));
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        try {
            DynamicObject[] fiBill = e.getSrcDataEntities();
            if (fiBill.length > 0) {
                // Same first-bill type test as afterReadSourceBill.
                String billKey = fiBill[0].getDynamicObjectType().getName();
                if ("ar_finarbill".equalsIgnoreCase(billKey)) {
                    LOGGER.info("afterWriteBack");
                    for (DynamicObject bill : fiBill) {
                        logOneBill("afterWriteBack", bill);
                    }
                }
            }
            super.afterSaveSourceBill(e);
        } catch (Exception e1) {
        }
    }
}
