/* Stand-in for the sibling base module (kd.imc.bdm.*): issuing states of an invoice and their codes ("2" is not issued yet, as red confirmation bills use it). */
package kd.imc.bdm.common.enums;

public enum IssueStatusEnum {
    ok("0"), failed("1"), underway("3"), submit("4");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
