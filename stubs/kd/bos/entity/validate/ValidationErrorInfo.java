/* Stand-in for the host platform (kd.bos.*): one error of one record in an operation's result. */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    /**
     * Unlike the platform class, this stub keeps no error key, indexes or code.
     */
    public ValidationErrorInfo(String errorKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
