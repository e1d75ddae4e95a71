/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): one link from a source bill (and line) to a
 * target bill (and line) with the amounts it carries; saved as a relation record through
 * DynamicObjectUtil.bean2DynamicObject (properties in lower case: sbillid, tbillid, ...).
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

public class BillRelationDTO {
    private Long sBillId;
    private String sBillNo;
    private Long sDetailId;
    private Long sSubDetailId;
    private Long tBillId;
    private String tBillNo;
    private Long tDetailId;
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal num;
    private BigDecimal unitprice;
    private String tEntity;

    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
            BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal unitprice, String tEntity) {
        this.sBillId = sBillId;
        this.sBillNo = sBillNo;
        this.sDetailId = sDetailId;
        this.tBillId = tBillId;
        this.tBillNo = tBillNo;
        this.tDetailId = tDetailId;
        this.amount = amount;
        this.tax = tax;
        this.num = num;
        this.unitprice = unitprice;
        this.tEntity = tEntity;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public String getsBillNo() {
        return sBillNo;
    }

    public Long getsDetailId() {
        return sDetailId;
    }

    public Long getsSubDetailId() {
        return sSubDetailId;
    }

    public void setsSubDetailId(Long sSubDetailId) {
        this.sSubDetailId = sSubDetailId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettDetailId() {
        return tDetailId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getNum() {
        return num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public String gettEntity() {
        return tEntity;
    }
}
