/*
 * Builds the filter for finding an invoice by code and number.
 */
package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    private InvoiceQFilterUtil() {
    }

    /** 按发票代码、号码查询；数电发票没有代码时只按号码 */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // The text "null" also counts as no code; for example, code "null" with number 123 filters
        // on invoiceno only.
        return StringUtils.isBlank(invoiceCode) || "null".equals(invoiceCode) ? filter : filter.and("invoicecode", "=", invoiceCode);
    }
}
