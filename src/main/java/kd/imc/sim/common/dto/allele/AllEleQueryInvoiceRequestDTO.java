/*
 * Carries the request path and serial number for querying one invoice by its order number.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电按订单号（流水号）查询发票请求
 */
public class AllEleQueryInvoiceRequestDTO {
    private String request_path;
    /**
     * AbstractAsyncIssueHandler builds the same two keys by hand, filling serialNo from
     * govorderno.
     */
    private String serialNo;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
