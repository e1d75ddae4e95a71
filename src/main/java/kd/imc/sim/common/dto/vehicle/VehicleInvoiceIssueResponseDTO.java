/*
 * Carries the invoice number and issue time returned for a motor-vehicle invoice.
 * IssueInvoiceService fills it, and handleVehicleInvoice later parses issueTime with yyyy-MM-dd
 * HH:mm:ss.
 */
package kd.imc.sim.common.dto.vehicle;

/**
 * 机动车销售统一发票开具结果：发票号码及开票时间
 */
public class VehicleInvoiceIssueResponseDTO {
    private String invoiceNo;
    private String issueTime;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }
}
