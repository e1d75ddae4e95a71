/*
 * Derives a quantity or a unit price from an amount.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 单价、数量计算
 */
public class UnitPriceHelper {

    private UnitPriceHelper() {
    }

    /**
     * 金额除以单价得数量，金额除以数量得单价，保留8位小数并去掉末尾的0
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor) {
        // A zero divisor throws ArithmeticException; the quotient is rounded half-up at 8 decimals
        // before trailing zeros are stripped.
        BigDecimal result = amount.divide(divisor, 8, RoundingMode.HALF_UP).stripTrailingZeros();
        // Stripping can leave a negative scale; for example, 100 / 0.5 gives 200.00000000, which
        // strips to 2E+2 with scale -2, and setScale(0) turns it back into 200.
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
