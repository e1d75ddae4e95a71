/*
 * Input to negative invoice matching: the header of one merged negative bill, its match config and
 * its lines. The JSON names are fitted to the bill's field keys.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 负数发票匹配入参：合并后的负数单据及其明细
 */
public class MinusBillDTO {
    /** 合并后单据id */
    @JSONField(name = "id")
    private Long mergebillId;
    /**
     * salertaxno, buyertaxno, invoicetype and redreason keep lowercase names that match their JSON
     * keys without annotations.
     */
    private String salertaxno;
    private String buyertaxno;
    private String invoicetype;
    private String redreason;
    private MinusBillMatchConfig config;
    /**
     * The lines travel in JSON under sim_original_bill_item and mergebillId under id, so renaming
     * either field leaves the JSON keys unchanged.
     */
    @JSONField(name = "sim_original_bill_item")
    private List<MinusBillItemDTO> items = new ArrayList<>();

    public Long getMergebillId() {
        return mergebillId;
    }

    public void setMergebillId(Long mergebillId) {
        this.mergebillId = mergebillId;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getRedreason() {
        return redreason;
    }

    public void setRedreason(String redreason) {
        this.redreason = redreason;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }

    public List<MinusBillItemDTO> getItems() {
        return items;
    }

    /**
     * Replaces the list outright, so passing null leaves getItems returning null.
     */
    public void setItems(List<MinusBillItemDTO> items) {
        this.items = items;
    }
}
