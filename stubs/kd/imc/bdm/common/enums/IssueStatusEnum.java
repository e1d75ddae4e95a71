/* Stand-in for the sibling base module (kd.imc.bdm.*): issuing states of an invoice and their codes ("2" is not issued yet, as red confirmation bills use it). */
package kd.imc.bdm.common.enums;

public enum IssueStatusEnum {
    ok("0", "开票成功"), failed("1", "开票失败"), underway("3", "开票中"), submit("4", "已提交");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The code of the state with the name, or null. */
    public static String getCode(String name) {
        for (IssueStatusEnum status : values()) {
            if (status.name.equals(name)) {
                return status.code;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
