/* Stand-in for the sibling base module (kd.imc.bdm.*): invoice types with the tax authority's type codes. */
package kd.imc.bdm.common.constant;

public enum InvoiceType {
    ALL_E_NORMAL("082"), ALL_E_SPECIAL("081");

    private final String typeCode;

    InvoiceType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
