/*
 * One downloaded red confirmation bill: the parties, the bureau's identifiers and status, who
 * entered it and when, and the blue invoice it reverses with its amount and tax.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;

/**
 * 下载的红字确认单：销购方、税局uuid、编号、状态、录入方身份、录入日期、原蓝票号码及金额
 */
public class AllEleRedConfirmDownLoadResponseDTO {
    /**
     * Seller tax number and name plus the buyer's tax number; the buyer's name is not part of this
     * record.
     */
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    /**
     * The bureau's uuid is the value that item download, confirm/refuse and revoke requests take,
     * each together with a seller tax number.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    /**
     * A status code string. RedConfirmStatusEnum.getBillCodeByDesc names codes 01 to 04, and
     * isRevokeRed is true only for those four.
     */
    private String redConfirmBillStatus;
    private String enterIdentity;
    /**
     * The entry date is kept as text, with no parsed form.
     */
    private String redConfirmEnterDate;
    /**
     * Only the original invoice number is carried, with no invoice code.
     */
    private String originalInvoiceNo;
    /**
     * Amount and tax come separately, with no total field; a total is their sum, e.g. -100.00 and
     * -6.00 give -106.00.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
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
}
