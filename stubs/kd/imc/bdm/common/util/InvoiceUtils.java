/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): invoice type groups by the tax authority's
 * codes: paper special 004, paper normal 007, electronic special 028, electronic normal 026, roll 025,
 * fully electronic special 081 and normal 082.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.List;

public class InvoiceUtils {
    public static List<String> getSpecialInvoiceType() {
        return Arrays.asList("004", "028");
    }

    public static List<String> getNormalInvoiceType() {
        return Arrays.asList("007", "026", "025");
    }

    /** A normal invoice of the tax-control devices (not fully electronic). */
    public static boolean isNormalInvoice(String invoiceType) {
        return getNormalInvoiceType().contains(invoiceType);
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        return getSpecialInvoiceType().contains(invoiceType);
    }

    /** A paper invoice of the tax-control devices (special 004, normal 007). */
    public static boolean isPaperInvoice(String invoiceType) {
        return "004".equals(invoiceType) || "007".equals(invoiceType);
    }

    public static boolean isAllEInvoice(String invoiceType) {
        return "081".equals(invoiceType) || "082".equals(invoiceType);
    }
}
