/*
 * Holds the four values returned when a red confirmation bill is applied for, all as plain
 * strings.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电红字确认单申请结果：税局确认单uuid、编号、状态及录入日期
 */
public class AllEleRedConfirmBillUploadResponseDTO {
    /**
     * Item download, confirm/refuse and revoke requests each carry a field of this name.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    /**
     * RedConfirmStatusEnum.getBillCodeByDesc turns a code from 01 to 04 into its name and returns
     * any other code unchanged.
     */
    private String redConfirmBillStatus;
    /**
     * Kept as text; no date format is enforced here.
     */
    private String redConfirmEnterDate;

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

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }
}
