/* Stand-in for the host platform (kd.bos.*): what an operation did, with its validation errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private boolean showMessage = true;

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * Here success just means no error was added; the platform sets its own flag.
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(kd.bos.entity.validate.ValidationErrorInfo info) {
        errors.add(info.getPkValue() + ": " + info.getMessage());
    }

    public List<String> getErrors() {
        return errors;
    }
}
