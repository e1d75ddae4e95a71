/* Stand-in for the sibling base module (kd.imc.bdm.*): amount checks. */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** Whether the value is empty or zero. */
    public static boolean compareZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.signum() > 0;
    }
}
