/*
 * Pushes one invoice's order number to the imc.ismc.invoice_push topic and marks the invoice as
 * uploaded.
 */
package kd.imc.sim.common.service;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 发票推送税控云：经队列推送发票订单号，发票记为已上传
 */
public class ImcPushInvoiceToIsmcService {

    private ImcPushInvoiceToIsmcService() {
    }

    /**
     * @param isRepair 修复时重推（已上传的也推送）
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean isRepair) {
        // Outside repair, an invoice already marked 1 is skipped, so normal calls push each
        // invoice once.
        if (!isRepair && "1".equals(invoice.getString("uploadismcstatus"))) {
            return;
        }
        MqPublishUtils.publish("imc", "imc.ismc.invoice_push", Collections.singletonList(invoice.getString("orderno")));
        // The mark is set and saved only after publish returns, so an exception from publish
        // leaves the invoice unmarked.
        invoice.set("uploadismcstatus", "1");
        ImcSaveServiceHelper.update(invoice);
    }
}
