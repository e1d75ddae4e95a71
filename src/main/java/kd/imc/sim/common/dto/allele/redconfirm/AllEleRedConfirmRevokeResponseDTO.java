/*
 * Carries only the bill's status after revocation, as a single status code string.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单撤销结果：确认单的新状态
 */
public class AllEleRedConfirmRevokeResponseDTO {
    private String redConfirmBillStatus;

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }
}
