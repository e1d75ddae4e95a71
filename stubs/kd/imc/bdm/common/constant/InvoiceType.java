/* Stand-in for the sibling base module (kd.imc.bdm.*): invoice types with the tax authority's type codes and names. */
package kd.imc.bdm.common.constant;

public enum InvoiceType {
    ALL_E_NORMAL("082", "电子发票（普通发票）"), ALL_E_SPECIAL("081", "电子发票（增值税专用发票）"),
    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票"), ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票");

    private final String typeCode;
    private final String description;

    InvoiceType(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /** The name of the type with the code, or the code itself when it is not one of these. */
    public static String getInvoiceDescription(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.description;
            }
        }
        return typeCode;
    }
}
