/*
 * Asks for the lines of one red confirmation bill, named by the bureau's uuid and the seller tax
 * number.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单明细查询：税局确认单uuid及销方税号
 */
public class AllEleRedConfirmItemDownLoadRequestDTO {
    private String request_path;
    /**
     * This is the same field as in the upload and download responses, so their value can be copied
     * straight across.
     */
    private String govRedConfirmBillUuid;
    private String salerTaxNo;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }
}
