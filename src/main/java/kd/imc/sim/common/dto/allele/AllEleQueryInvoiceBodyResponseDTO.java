/* One invoice line found by the tax platform's invoice-body query. */
package kd.imc.sim.common.dto.allele;

import java.math.BigDecimal;

/**
 * A plain bean without checks; each field stays null until its setter runs.
 */
public class AllEleQueryInvoiceBodyResponseDTO {
    private String invoiceNo;
    /**
     * The date stays as the text received and must be parsed by whoever needs it as a date.
     */
    private String invoiceDate;
    private String goodsName;
    /**
     * amount and taxAmount are separate BigDecimal values, so exact sums need no rounding, and a
     * missing value is null, not zero.
     */
    private BigDecimal amount;
    private BigDecimal taxAmount;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
