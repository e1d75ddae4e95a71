/*
 * Null-tolerant sign checks based on signum, so scale is ignored and 0.00 counts as zero.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 金额判断
 */
public class MathUtils {

    private MathUtils() {
    }

    /**
     * Null is not zero here, unlike in isNullOrZero.
     */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** 是否为负数 */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.signum() < 0;
    }
}
