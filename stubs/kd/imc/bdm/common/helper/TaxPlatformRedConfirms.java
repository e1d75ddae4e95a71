/*
 * Stand-in internal (not a class of the sibling module): the tax authority platform's side of red
 * confirmation bills, shared by both of its clients (AllEleServiceHelper and LqptService). Each
 * is a taxplatform_redconfirm record under the invoice platform's names: govRedConfirmBillUuid,
 * redConfirmBillNo, salerTaxNo (also taxno, who sees it), buyerTaxNo, enteredBy (the tax number
 * that entered it) and enterIdentity (0 seller, 1 buyer), redConfirmBillStatus (the authority's
 * codes), redConfirmEnterDate, and the bill's fields as applied.
 * Entered by the seller it waits for the buyer (02), by the buyer for the seller (03), with no
 * buyer tax number it needs no confirmation (01). The other side confirms (04) or refuses (05 by
 * the buyer, 06 by the seller); the entering side revokes (09 once confirmed, else 08).
 */
package kd.imc.bdm.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.imc.bdm.common.util.UUID;

public class TaxPlatformRedConfirms {
    private static final String ENTITY = "taxplatform_redconfirm";
    private static final String STATUS = "redConfirmBillStatus";

    /** Records a red confirmation entered by the tax number; the bill's fields are kept as given. A seller is required. */
    public static synchronized DynamicObject apply(String enteredBy, String sellerTaxNo, String buyerTaxNo, Map<String, Object> bill) {
        if (sellerTaxNo == null || sellerTaxNo.isEmpty()) {
            throw new IllegalStateException("销方税号不能为空");
        }
        DynamicObject record = new DynamicObject(ENTITY);
        bill.forEach(record::set);
        record.set("id", Store.newId());
        record.set("govRedConfirmBillUuid", java.util.UUID.randomUUID().toString().replace("-", ""));
        record.set("redConfirmBillNo", "HZ" + UUID.next());
        record.set("taxno", sellerTaxNo);
        record.set("salerTaxNo", sellerTaxNo);
        record.set("buyerTaxNo", buyerTaxNo);
        record.set("enteredBy", enteredBy);
        record.set("enterIdentity", enteredBy.equals(sellerTaxNo) ? "0" : "1");
        record.set("redConfirmEnterDate", new Date());
        record.set(STATUS, buyerTaxNo == null || buyerTaxNo.isEmpty() ? "01" : enteredBy.equals(sellerTaxNo) ? "02" : "03");
        Store.records(ENTITY).add(record);
        return record;
    }

    /**
     * Confirms (Y), refuses (N) or revokes (C) the red confirmation with the uuid for the tax
     * number (null when the request does not say who asks); gives the new status, or throws
     * IllegalStateException with the platform's refusal.
     */
    public static synchronized String change(String taxNo, String uuid, String action) {
        DynamicObject record = find(uuid);
        if (record == null) {
            throw new IllegalStateException("红字确认单不存在: " + uuid);
        }
        String status = record.getString(STATUS);
        boolean buyer = taxNo == null || taxNo.equals(record.getString("buyerTaxNo"));
        boolean seller = taxNo == null || taxNo.equals(record.getString("salerTaxNo"));
        String next = null;
        if ("C".equals(action)) {
            if ((taxNo == null || taxNo.equals(record.getString("enteredBy"))) && status.compareTo("01") >= 0 && status.compareTo("04") <= 0) {
                next = "04".equals(status) ? "09" : "08";
            }
        } else if ("02".equals(status) && buyer || "03".equals(status) && seller) {
            next = "Y".equals(action) ? "04" : "02".equals(status) ? "05" : "06";
        }
        if (next == null) {
            throw new IllegalStateException("红字确认单状态为" + status + "，不能" + ("C".equals(action) ? "撤销" : "Y".equals(action) ? "确认" : "拒绝"));
        }
        record.set(STATUS, next);
        return next;
    }

    /**
     * Issues an invoice of the seller's tax number (a taxplatform_invoice record with a new number
     * and time); a red one (negative amount) needs its red confirmation (infoCode, the number)
     * confirmed or needing no confirmation.
     */
    public static synchronized DynamicObject issue(String taxNo, Map<String, Object> invoice) {
        if (new java.math.BigDecimal(String.valueOf(invoice.get("invoiceAmount"))).signum() < 0) {
            DynamicObject redConfirm = Store.records(ENTITY).stream().filter(r -> String.valueOf(invoice.get("infoCode")).equals(r.getString("redConfirmBillNo")))
                    .findFirst().orElse(null);
            if (redConfirm == null || !"01".equals(redConfirm.getString(STATUS)) && !"04".equals(redConfirm.getString(STATUS))) {
                throw new IllegalStateException("红字确认单" + invoice.get("infoCode") + "未确认，不能开具红字发票");
            }
            redConfirm.set(STATUS, "10");
        }
        DynamicObject record = new DynamicObject("taxplatform_invoice");
        invoice.forEach(record::set);
        record.set("id", Store.newId());
        record.set("taxno", taxNo);
        record.set("invoiceno", new java.text.SimpleDateFormat("yy").format(new Date()) + UUID.next().substring(3));
        record.set("issuetime", new Date());
        Store.records("taxplatform_invoice").add(record);
        return record;
    }

    /** Whether the tax number is the seller or the buyer of the red confirmation. */
    public static boolean isParty(DynamicObject record, String taxNo) {
        return taxNo.equals(record.getString("salerTaxNo")) || taxNo.equals(record.getString("buyerTaxNo"));
    }

    /** The red confirmation with the uuid that the tax number is a party to; IllegalStateException when there is none. */
    public static DynamicObject findFor(String taxNo, String uuid) {
        DynamicObject record = find(uuid);
        if (record == null || !isParty(record, taxNo)) {
            throw new IllegalStateException("红字确认单不存在: " + uuid);
        }
        return record;
    }

    public static DynamicObject find(String uuid) {
        return Store.records(ENTITY).stream().filter(record -> String.valueOf(uuid).equals(record.getString("govRedConfirmBillUuid"))).findFirst().orElse(null);
    }
}
