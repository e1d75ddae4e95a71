/* Stand-in for the sibling base module (kd.imc.bdm.*): a business failure with a message for the user. */
package kd.imc.bdm.common.message.exception;

public class MsgException extends RuntimeException {
    private final String errorMsg;

    public MsgException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
