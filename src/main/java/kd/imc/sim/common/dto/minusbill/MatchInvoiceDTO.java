/*
 * An immutable record of one blue invoice line matched to a negative line, with the portion
 * reversed; all fields are final and there are no setters.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数明细匹配到的原蓝票明细及所冲金额、税额、数量
 */
public class MatchInvoiceDTO {
    private final Long invoiceid;
    private final String invoicecode;
    private final String invoiceno;
    private final Long itemid;
    private final Integer itemseq;
    private final BigDecimal itemAmount;
    private final BigDecimal itemTax;
    private final BigDecimal itemNum;
    private final BigDecimal itemUnitprice;
    /**
     * Both unit prices are copied from the blue line, not recomputed from the reversed amount and
     * quantity.
     */
    private final BigDecimal itemTaxUnitprice;
    private final String goodsName;
    private final String specification;
    private final String unit;

    /**
     * Copies the ids, code, number, line sequence, unit prices, goods name, specification and unit
     * out of the two DynamicObjects when the record is built, so later changes to them do not show
     * here. Amount, tax and quantity come from the caller rather than the item, so they hold the
     * reversed portion, which can be less than the line's own values.
     */
    public MatchInvoiceDTO(DynamicObject invoice, DynamicObject item, BigDecimal itemAmount, BigDecimal itemTax, BigDecimal itemNum) {
        this.invoiceid = invoice.getLong("id");
        this.invoicecode = invoice.getString("invoicecode");
        this.invoiceno = invoice.getString("invoiceno");
        this.itemid = item.getLong("id");
        this.itemseq = item.getInt("seq");
        this.itemAmount = itemAmount;
        this.itemTax = itemTax;
        this.itemNum = itemNum;
        this.itemUnitprice = item.getBigDecimal("unitprice");
        this.itemTaxUnitprice = item.getBigDecimal("taxunitprice");
        this.goodsName = item.getString("goodsname");
        this.specification = item.getString("specification");
        this.unit = item.getString("unit");
    }

    public Long getInvoiceid() {
        return invoiceid;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public Long getItemid() {
        return itemid;
    }

    public Integer getItemseq() {
        return itemseq;
    }

    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public BigDecimal getItemTax() {
        return itemTax;
    }

    public BigDecimal getItemNum() {
        return itemNum;
    }

    public BigDecimal getItemUnitprice() {
        return itemUnitprice;
    }

    public BigDecimal getItemTaxUnitprice() {
        return itemTaxUnitprice;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getSpecification() {
        return specification;
    }

    public String getUnit() {
        return unit;
    }
}
