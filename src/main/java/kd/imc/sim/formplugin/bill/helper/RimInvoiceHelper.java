/*
 * Copies an input-pool invoice, which uses snake_case field names, onto a new unsaved
 * sim_vatinvoice object so sales-side code can handle it like an issued invoice. The copy keeps
 * the source primary keys for the header and each item. The remaining red-offset fields start from
 * the original pre-tax amount, quantity and tax.
 */
package kd.imc.sim.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 进项发票池发票处理
 */
public class RimInvoiceHelper {

    private RimInvoiceHelper() {
    }

    /**
     * 进项发票池的发票（rim_inv_electric）转为销项发票结构：票面信息、金额（不含税金额为可红冲金额）及明细
     */
    public static DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The id is the input invoice's key, so the object refers back to that record; it is not
        // saved here.
        invoice.set("id", rimInvoice.getPkValue());
        invoice.set("invoicecode", rimInvoice.get("invoice_code"));
        invoice.set("invoiceno", rimInvoice.get("invoice_no"));
        invoice.set("invoicetype", rimInvoice.get("invoice_type"));
        invoice.set("issuetime", rimInvoice.get("issue_date"));
        invoice.set("salername", rimInvoice.get("saler_name"));
        invoice.set("salertaxno", rimInvoice.get("saler_tax_no"));
        invoice.set("buyername", rimInvoice.get("buyer_name"));
        invoice.set("buyertaxno", rimInvoice.get("buyer_tax_no"));
        invoice.set("invoiceamount", rimInvoice.get("invoice_amount"));
        invoice.set("totaltax", rimInvoice.get("total_tax_amount"));
        invoice.set("totalamount", rimInvoice.get("total_amount"));
        // The remaining red amount starts at the full pre-tax amount; for example, 1000.00 means
        // nothing has been offset yet.
        invoice.set("remainredamount", rimInvoice.get("invoice_amount"));
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject rimItem : rimInvoice.getDynamicObjectCollection("items")) {
            // addNew appends a fresh row to the new invoice's items.
            DynamicObject item = items.addNew();
            item.set("id", rimItem.getPkValue());
            item.set("goodsname", rimItem.get("goods_name"));
            item.set("goodscode", rimItem.get("goods_code"));
            item.set("taxrate", rimItem.get("tax_rate"));
            item.set("num", rimItem.get("num"));
            item.set("unitprice", rimItem.get("unit_price"));
            item.set("amount", rimItem.get("amount"));
            item.set("tax", rimItem.get("tax_amount"));
            // Each line's remaining red quantity, amount and tax start at that line's full values.
            item.set("itemremainrednum", rimItem.get("num"));
            item.set("itemremainredamount", rimItem.get("amount"));
            item.set("itemremainredtax", rimItem.get("tax_amount"));
        }
        return invoice;
    }
}
