/* Stand-in for the sibling base module (kd.imc.bdm.*): whether an invoice was issued blue (0) or red (1). */
package kd.imc.bdm.common.constant;

public enum IssueType {
    BLUE_INVOICE("0"), RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
