/*
 * Holds shared invoice constants and cannot be instantiated, as its only constructor is private.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 发票常量
 */
public class InvoiceConstant {

    /** 金额允许误差 0.01 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    private InvoiceConstant() {
    }
}
