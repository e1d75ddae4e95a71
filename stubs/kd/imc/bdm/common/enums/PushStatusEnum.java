/* Stand-in for the sibling base module (kd.imc.bdm.*): whether an invoice's files were pushed. */
package kd.imc.bdm.common.enums;

public enum PushStatusEnum {
    success("1"), failed("2");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
