/*
 * Revokes one red confirmation bill, named by seller tax number and the bureau's uuid. It is the
 * confirm/refuse request without a decision field.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单撤销请求
 */
public class AllEleRedConfirmRevokeRequestDTO {
    private String request_path;
    private String salerTaxNo;
    /**
     * RedConfirmStatusEnum.isRevokeRed reports whether a status code counts as revocable.
     */
    private String govRedConfirmBillUuid;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }
}
