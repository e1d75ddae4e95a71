/*
 * Maps each red-flush reason between its bill-side code and the tax bureau's two-digit code.
 */
package kd.imc.sim.common.constant;

/**
 * 红冲原因：单据上的编码与税局红字确认单的编码
 */
public enum RedConfirmBillRedReasonEnum {
    INVOICE_ERR("1", "01"),
    SALES_RETURN("2", "02"),
    SERVICE_CUT("3", "03"),
    SALES_DISCOUNTS("4", "04");

    private final String billCode;
    private final String code;

    RedConfirmBillRedReasonEnum(String billCode, String code) {
        this.billCode = billCode;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 单据红冲原因编码对应的红字确认单编码，未知编码返回 null */
    public static String getCodeByBillCode(String billCode) {
        // Linear search over the four constants, e.g. "3" yields "03"; a null argument simply
        // matches nothing and yields null.
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return null;
    }
}
