/* Stand-in for the sibling base module (kd.imc.bdm.*): the answer of a caller's callback address. */
package kd.imc.bdm.common.openapi;

public class CallbackResponseVo {
    private final String code;
    private final String message;

    public CallbackResponseVo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
