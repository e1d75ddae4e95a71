/*
 * Confirms or refuses one red confirmation bill, identified by seller tax number and the bureau's
 * uuid.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单确认（Y）或拒绝（N）请求
 */
public class AllEleRedConfirmRefuseRequestDTO {
    /**
     * The property name is request_path, as in the other requests of this package.
     */
    private String request_path;
    private String salerTaxNo;
    private String govRedConfirmBillUuid;
    /**
     * A free string: nothing here limits it to Y or N, so any other value is stored as given.
     */
    private String confirmationType;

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

    public String getConfirmationType() {
        return confirmationType;
    }

    public void setConfirmationType(String confirmationType) {
        this.confirmationType = confirmationType;
    }
}
