/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): repairs with the tax-control cloud (the
 * invoice service centre), an outside service: each request is an outbox_ismc record (action,
 * orderno). It knows an invoice when it holds its file (taxplatform_file url ismc://<orderno>),
 * else it answers 3333 (not found).
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

public class DataRepairHelper {
    /** Asks the centre to make the invoice's file again. */
    public static MsgResponse recreateInvoiceFile(DynamicObject invoice) {
        return request("recreatefile", invoice);
    }

    /** Sets the invoice's data right on both sides and asks for its PDF again. */
    public static MsgResponse repairImcAndIsmcData(DynamicObject invoice) {
        return request("repairdata", invoice);
    }

    private static MsgResponse request(String action, DynamicObject invoice) {
        boolean known = Store.records("taxplatform_file").stream().anyMatch(file -> ("ismc://" + invoice.getString("orderno")).equals(file.getString("url")));
        if (!known) {
            return new MsgResponse("3333", "税控云未找到订单" + invoice.getString("orderno"), null);
        }
        DynamicObject request = new DynamicObject("outbox_ismc");
        request.set("action", action);
        request.set("orderno", invoice.getString("orderno"));
        Store.save(request);
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), null);
    }
}
