/*
 * One line of an issue or red confirmation request, with text identifiers and BigDecimal
 * quantities and money.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;

/**
 * 数电开票（红字确认单申请）明细
 */
public class AllEleIssueItemRequestDTO {
    /**
     * The line number is a string, so ordering by it as text puts "10" before "2" unless the
     * caller converts it.
     */
    private String lineNumber;
    private String goodsName;
    private String goodsCode;
    /**
     * The tax rate is a string here, while MinusBillItemDTO keeps taxRate as BigDecimal, so moving
     * between them needs a conversion.
     */
    private String taxRate;
    private BigDecimal num;
    private BigDecimal unitPrice;
    /**
     * Nothing here ties amount to num times unitPrice or checks tax against the rate; each value
     * is stored as given.
     */
    private BigDecimal amount;
    private BigDecimal tax;

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }
}
