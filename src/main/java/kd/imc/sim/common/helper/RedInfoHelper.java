/*
 * Builds validation errors that are reported against a bill during an operation.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * 红字信息处理
 */
public class RedInfoHelper {

    private RedInfoHelper() {
    }

    /** 单据的一条操作错误 */
    public static ValidationErrorInfo buildValidationErrorInfo(DynamicObject bill, String message) {
        // Only the bill's primary key, its billno and the message are filled in; the other key and
        // position arguments are empty or zero, and the level is always Error.
        return new ValidationErrorInfo("", bill.getPkValue(), 0, 0, "", bill.getString("billno"), message, ErrorLevel.Error);
    }
}
