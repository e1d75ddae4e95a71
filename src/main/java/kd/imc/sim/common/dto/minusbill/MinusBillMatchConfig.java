/*
 * Stores the settings for matching a negative invoice against blue invoices: the issue-date
 * window, the unit-price deviation, the blue-invoice order and several matching switches. It only
 * holds values and checks nothing. start and end may be any int, and the string codes are kept
 * exactly as set.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数发票匹配设置：蓝票开票时间范围、单价偏差、蓝票顺序及是否匹配税控发票
 */
public class MinusBillMatchConfig {
    /**
     * Key of the stored settings record.
     */
    private Long id;
    /** 开票时间范围起点，距今几个时间单位 */
    private int start;
    /** 开票时间范围终点，距今几个时间单位 */
    private int end;
    /** 时间单位：1 月，其余为日 */
    private String timeType;
    /** 单价偏差方式：1 按金额，其余按比例 */
    private String unitPriceAffectType;
    /**
     * Allowed unit-price deviation, read as an amount or as a ratio according to
     * unitPriceAffectType.
     */
    private BigDecimal unitPriceAffect;
    /** 蓝票顺序：1 先开先冲，其余后开先冲 */
    private String blueOrder;
    /**
     * Whether tax-control invoices take part in the match, as the class description states.
     */
    private boolean matchSkp;
    private boolean ignorePrice;
    private boolean discountMatchPrice;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public String getUnitPriceAffectType() {
        return unitPriceAffectType;
    }

    public void setUnitPriceAffectType(String unitPriceAffectType) {
        this.unitPriceAffectType = unitPriceAffectType;
    }

    public BigDecimal getUnitPriceAffect() {
        return unitPriceAffect;
    }

    public void setUnitPriceAffect(BigDecimal unitPriceAffect) {
        this.unitPriceAffect = unitPriceAffect;
    }

    public String getBlueOrder() {
        return blueOrder;
    }

    public void setBlueOrder(String blueOrder) {
        this.blueOrder = blueOrder;
    }

    public boolean isMatchSkp() {
        return matchSkp;
    }

    public void setMatchSkp(boolean matchSkp) {
        this.matchSkp = matchSkp;
    }

    public boolean isIgnorePrice() {
        return ignorePrice;
    }

    public void setIgnorePrice(boolean ignorePrice) {
        this.ignorePrice = ignorePrice;
    }

    public void setDiscountMatchPrice(boolean discountMatchPrice) {
        this.discountMatchPrice = discountMatchPrice;
    }
}
