/* Stand-in for the sibling base module (kd.imc.bdm.*): which API a callback answers. */
package kd.imc.bdm.common.constant;

public enum OpenApiCallbackInterfaceCodeEnum {
    INVOICE_OPEN("INVOICE.OPEN");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
