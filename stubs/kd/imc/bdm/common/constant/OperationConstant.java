/* Stand-in for the sibling base module (kd.imc.bdm.*): the error text of an operation result. */
package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

public class OperationConstant {
    /** The result's errors, one per line. */
    public static String getErrorMsg(OperationResult result) {
        return String.join("\n", result.getErrors());
    }
}
