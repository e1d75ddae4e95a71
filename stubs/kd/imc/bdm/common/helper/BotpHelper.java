/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): links between invoicing bills and
 * receivables (bills of systemsource AR_*). The receivables system is outside: a write-off asked of
 * it is recorded as an outbox_ar_writeoff record.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.message.exception.MsgException;

public class BotpHelper {
    /** The parameter key of the receivable tip that the invoice dialog shows. */
    public static final String ArFiTip = "arFiTip";
    public static final String redFiTip = "该红字确认单来源于应收单，开票后请到应收系统核对对应的应收单";

    /** Whether the red confirmation came from receivables, so that the user is reminded of them. */
    public static boolean isRedConfirmOrInfoNeedShowArTip(DynamicObject redConfirm) {
        String source = redConfirm.getString("systemsource");
        return source != null && source.startsWith("AR_");
    }

    /** A red confirmation from receivables must offset its blue invoice in full. */
    public static void checkRedConfirmPartRed(DynamicObject[] redConfirms) {
        for (DynamicObject redConfirm : redConfirms) {
            if (isRedConfirmOrInfoNeedShowArTip(redConfirm)
                    && redConfirm.getBigDecimal("invoiceamount").abs().compareTo(redConfirm.getBigDecimal("originalinvoiceamount").abs()) != 0) {
                throw new MsgException("红字确认单" + redConfirm.getString("billno") + "来源于应收单，不支持部分红冲");
            }
        }
    }

    /** The bills whose receivables would be written off: {"billPks": [...], "billPksSize": n, "type": ...}. */
    public static JSONObject cancelOrRedArInvoice(DynamicObject[] bills, CancelRedEum type) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (isRedConfirmOrInfoNeedShowArTip(bill)) {
                pks.add(bill.getPkValue());
            }
        }
        JSONObject param = new JSONObject();
        param.put("billPks", pks);
        param.put("billPksSize", pks.size());
        param.put("type", type.name());
        return param;
    }

    /** Asks the receivables system to write off the receivables of the bills (param as cancelOrRedArInvoice gives it). */
    public static void cancelOrRedInvoice(String param, String entity) {
        DynamicObject request = new DynamicObject("outbox_ar_writeoff");
        request.set("entity", entity);
        request.set("request", param);
        Store.save(request);
    }
}
