/* Stand-in for the sibling base module (kd.imc.bdm.*): bill statuses and their codes. */
package kd.imc.bdm.common.constant;

public enum BillStatusEnum {
    TEMP_SAVE("A"), AUDIT_SUCCESS("C"), NO_APPROVAL_REQUIRED("D");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
