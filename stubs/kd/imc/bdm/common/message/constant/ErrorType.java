/* Stand-in for the sibling base module (kd.imc.bdm.*): outcome codes of an issuing request. */
package kd.imc.bdm.common.message.constant;

public enum ErrorType {
    SUCCESS("0000", "成功"), SUBMITED("0001", "已提交开票，请稍后查看开票结果"), FAIL("9999", "失败");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
