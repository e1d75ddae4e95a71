/*
 * Body of an issue or red confirmation request. It holds header fields for the parties, the
 * original blue invoice, the reason and the totals, plus a list of lines filled through getItems.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 数电开票（红字确认单申请）请求：销购方、原蓝票、冲红原因、金额及明细
 */
public class AllEleIssueRequestDTO {
    /**
     * The property name stays request_path, matching the key the async handler puts in its
     * hand-built request.
     */
    private String request_path;
    private String orderNo;
    private String invoiceType;
    private String salerTaxNo;
    private String buyerTaxNo;
    private String buyerName;
    /**
     * The original invoice code and number identify the blue invoice being reversed; both are free
     * strings with no format check.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    /**
     * A free string. RedConfirmBillRedReasonEnum offers the mapping from bill-side codes 1 to 4 to
     * the bureau's 01 to 04.
     */
    private String redReason;
    /** 红字确认单编号 */
    private String infoCode;
    /**
     * invoiceAmount, totalTax and totalAmount are set independently, and nothing enforces
     * totalAmount = invoiceAmount + totalTax. For example, 100.00 and 6.00 need 106.00 set
     * explicitly.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    private BigDecimal totalAmount;
    /**
     * Starts as an empty ArrayList and has no setter, so lines are added to the list getItems
     * returns, and this class never sets it to null.
     */
    private List<AllEleIssueItemRequestDTO> items = new ArrayList<>();

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Returns the live list, not a copy; changes made through it change this request.
     */
    public List<AllEleIssueItemRequestDTO> getItems() {
        return items;
    }
}
