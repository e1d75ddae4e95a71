/* Stand-in for the sibling base module (kd.imc.bdm.*): issuing states of an invoice and their codes. */
package kd.imc.bdm.common.enums;

public enum IssueStatusEnum {
    ok("0"), failed("1"), underway("2"), submit("3");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
