/* Stand-in for the sibling base module (kd.imc.bdm.*): an amount in Chinese capital figures, as invoices print it. */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConvertUpMoneyUtils {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    /** For example -1073.50 gives 负壹仟零柒拾叁元伍角, 100000001 gives 壹亿零壹元整. */
    public static String toChinese(String amount) {
        BigDecimal value = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        StringBuilder out = new StringBuilder(value.signum() < 0 ? "负" : "");
        value = value.abs();
        String integer = value.toBigInteger().toString();
        int fraction = value.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        int zeros = 0;
        for (int i = 0; i < integer.length() && !"0".equals(integer); i++) {
            int digit = integer.charAt(i) - '0';
            int position = integer.length() - 1 - i;
            if (digit == 0) {
                zeros++;
            } else {
                out.append(zeros > 0 ? "零" : "").append(DIGITS.charAt(digit)).append(UNITS[position % 4]);
                zeros = 0;
            }
            if (position % 4 == 0 && position > 0 && !integer.substring(Math.max(0, i - 3), i + 1).matches("0+")) {
                out.append(SECTIONS[position / 4]);
            }
        }
        boolean hasInteger = !"0".equals(integer);
        if (hasInteger) {
            out.append('元');
        }
        if (fraction == 0) {
            return out.append(hasInteger ? "整" : "零元整").toString();
        }
        if (fraction / 10 > 0) {
            out.append(DIGITS.charAt(fraction / 10)).append('角');
        } else if (hasInteger) {
            out.append('零');
        }
        if (fraction % 10 > 0) {
            out.append(DIGITS.charAt(fraction % 10)).append('分');
        }
        return out.toString();
    }
}
