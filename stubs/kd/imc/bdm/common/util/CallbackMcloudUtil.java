/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): hands an issued invoice to the mobile cloud,
 * an outside service: each hand-over is an outbox_mcloud record, and the invoice's callback logs
 * (invsm_qr_callback_log, vat_invoice_ids) get callback_code 0000.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CallbackMcloudUtil {
    public static void dealInvoice2Mcloud(DynamicObject invoice) {
        DynamicObject request = new DynamicObject("outbox_mcloud");
        request.set("invoiceid", invoice.getPkValue());
        request.set("invoiceno", invoice.getString("invoiceno"));
        request.set("orderno", invoice.getString("orderno"));
        Store.save(request);
        for (DynamicObject log : Store.records("invsm_qr_callback_log")) {
            if (String.valueOf(invoice.getPkValue()).equals(log.getString("vat_invoice_ids"))) {
                log.set("callback_code", "0000");
            }
        }
    }
}
