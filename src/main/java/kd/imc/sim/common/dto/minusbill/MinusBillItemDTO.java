/*
 * One negative line to match, carrying its goods data, the match outcome and the blue invoice
 * lines found for it.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数发票明细：匹配结果为匹配状态及所冲的原蓝票明细
 */
public class MinusBillItemDTO {
    private String goodsname;
    /**
     * The field is camel case, but its JSON key is taxrate, matching the lowercase keys of the
     * other fields.
     */
    @JSONField(name = "taxrate")
    private BigDecimal taxRate;
    private String spbm;
    private BigDecimal num;
    private BigDecimal unitprice;
    private BigDecimal amount;
    /** 1 匹配成功，-1 匹配失败 */
    private String matchStatus;
    /**
     * One negative line can be covered by several blue lines, each a MatchInvoiceDTO with its own
     * portion; the list starts empty and has no setter.
     */
    private List<MatchInvoiceDTO> invoiceList = new ArrayList<>();
    /**
     * Excluded from JSON in both directions, so it is null after the object is parsed from JSON
     * and absent when written out.
     */
    @JSONField(serialize = false, deserialize = false)
    private DynamicObject mergeItem;

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public List<MatchInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public DynamicObject getMergeItem() {
        return mergeItem;
    }

    public void setMergeItem(DynamicObject mergeItem) {
        this.mergeItem = mergeItem;
    }
}
