/*
 * Matches the detail rows of a negative bill against earlier blue invoice rows so that each
 * negative amount is offset by blue rows with remaining red-able amount. Blue invoices are loaded
 * once per call, filtered by seller, buyer, normal status, blue issue type, allowed invoice types
 * and a time window, then sorted by issue time in the configured direction. Each negative row then
 * draws on the matching blue rows in that order. Allocations are recorded in usedAmounts and
 * subtracted on later rows and on later match calls on the same instance.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;

/**
 * 负数发票匹配原蓝票：按匹配设置查询同销方、购方的正常蓝票，依次以商品名称、税率（及单价偏差）一致且有剩余可冲金额的蓝票明细冲抵负数明细金额。
 * 同一助手内已分配的蓝票明细金额在后续匹配中扣除。
 */
public class MinusBillMatchHelper {

    /** key 蓝票明细id value 本次已分配金额 */
    private final Map<Long, BigDecimal> usedAmounts = new HashMap<>();

    /**
     * Results are written into the DTO: each item's invoice list gains the matched allocations and
     * its match status is set.
     */
    public void match(MinusBillDTO minusBill) {
        List<DynamicObject> invoices = queryBlueInvoices(minusBill);
        MinusBillMatchConfig config = minusBill.getConfig();
        for (MinusBillItemDTO item : minusBill.getItems()) {
            // The negative amount is matched by its absolute value, so an item of -150 needs 150
            // of blue remaining amount.
            BigDecimal need = item.getAmount().abs();
            for (DynamicObject invoice : invoices) {
                for (DynamicObject blueItem : invoice.getDynamicObjectCollection("items")) {
                    // Available amount is the stored remaining red-able amount minus whatever this
                    // instance has already allocated from that blue row.
                    BigDecimal remain = blueItem.getBigDecimal("itemremainredamount").subtract(usedAmounts.getOrDefault(blueItem.getLong("id"), BigDecimal.ZERO));
                    // Rows are still visited after need reaches zero but skipped, as are exhausted
                    // rows and rows whose goods do not match.
                    if (need.signum() == 0 || remain.signum() <= 0 || !sameGoods(item, blueItem, config)) {
                        continue;
                    }
                    BigDecimal amount = need.min(remain);
                    // The stored remaining tax is used only when the whole remaining amount of a
                    // previously untouched row is taken, so no rounding difference is left behind.
                    // Otherwise tax is the amount times the item's tax rate, rounded to 2 decimal
                    // places: 40 at 0.13 gives 5.20.
                    BigDecimal tax = amount.compareTo(remain) == 0 && usedAmounts.get(blueItem.getLong("id")) == null
                            ? blueItem.getBigDecimal("itemremainredtax") : amount.multiply(item.getTaxRate()).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal unitPrice = blueItem.getBigDecimal("unitprice");
                    // Quantity is derived from the amount and the blue unit price, and stays null
                    // when the blue row has no unit price.
                    BigDecimal num = unitPrice.signum() == 0 ? null : UnitPriceHelper.calcPriceOrNum(amount, unitPrice);
                    item.getInvoiceList().add(new MatchInvoiceDTO(invoice, blueItem, amount, tax, num));
                    usedAmounts.merge(blueItem.getLong("id"), amount, BigDecimal::add);
                    need = need.subtract(amount);
                }
            }
            // "1" means fully matched and "-1" means at least part of the amount is still
            // unmatched, including when no blue row matched at all.
            item.setMatchStatus(need.signum() == 0 ? "1" : "-1");
        }
    }

    private List<DynamicObject> queryBlueInvoices(MinusBillDTO minusBill) {
        MinusBillMatchConfig config = minusBill.getConfig();
        List<String> invoiceTypes = new ArrayList<>();
        invoiceTypes.add(minusBill.getInvoicetype());
        // 数电发票在匹配设置允许时，同时匹配税控的普票或专票
        if (config.isMatchSkp() && InvoiceUtils.isAllEInvoice(minusBill.getInvoicetype())) {
            // A fully digital normal invoice adds the normal invoice types and any other fully
            // digital type adds the special types.
            invoiceTypes.addAll(InvoiceType.ALL_E_NORMAL.getTypeCode().equals(minusBill.getInvoicetype())
                    ? InvoiceUtils.getNormalInvoiceType() : InvoiceUtils.getSpecialInvoiceType());
        }
        QFilter filter = new QFilter("salertaxno", "=", minusBill.getSalertaxno())
                .and("buyertaxno", "=", minusBill.getBuyertaxno())
                .and("invoicestatus", "=", "0")
                .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode())
                .and("invoicetype", "in", invoiceTypes)
                .and("issuetime", ">=", before(config, config.getEnd()))
                .and("issuetime", "<=", before(config, config.getStart()));
        // The result is copied into an ArrayList because it is sorted in place next.
        List<DynamicObject> invoices = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("sim_vatinvoice", null, filter.toArray())));
        Comparator<DynamicObject> byIssueTime = Comparator.comparing(invoice -> invoice.getDate("issuetime"));
        // 1 先开先冲，其余后开先冲
        invoices.sort("1".equals(config.getBlueOrder()) ? byIssueTime : byIssueTime.reversed());
        return invoices;
    }

    /** 距今 units 个月（时间单位为1）或天之前；units 为 0 时为当前时间 */
    private Date before(MinusBillMatchConfig config, int units) {
        Calendar calendar = Calendar.getInstance();
        // Example: time type "1" and units 3 go back three calendar months, while any other time
        // type and units 3 go back three days.
        calendar.add("1".equals(config.getTimeType()) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, -units);
        return calendar.getTime();
    }

    private boolean sameGoods(MinusBillItemDTO item, DynamicObject blueItem, MinusBillMatchConfig config) {
        // 折扣行不参与匹配
        if ("1".equals(blueItem.getString("rowtype")) || item.getTaxRate().compareTo(blueItem.getBigDecimal("taxrate")) != 0) {
            return false;
        }
        // The blue goods name goes through SimpleGoodsNameUtil on a scratch object. The processed
        // name must then equal the negative item's goods name exactly.
        DynamicObject name = new DynamicObject("");
        name.set("goodsname", blueItem.getString("goodsname"));
        SimpleGoodsNameUtil.handlerSimpleGoodsName(name);
        if (!name.getString("goodsname").equals(item.getGoodsname())) {
            return false;
        }
        // The unit price check is skipped when the configuration ignores price or when the
        // negative item has no usable unit price.
        if (config.isIgnorePrice() || item.getUnitprice() == null || item.getUnitprice().signum() == 0) {
            return true;
        }
        BigDecimal bluePrice = blueItem.getBigDecimal("unitprice");
        // The negative item's price is compared by absolute value, because negative bills may
        // carry a negative unit price.
        BigDecimal deviation = item.getUnitprice().abs().subtract(bluePrice).abs();
        BigDecimal allowed = config.getUnitPriceAffect() == null ? BigDecimal.ZERO : config.getUnitPriceAffect();
        // 1 按金额偏差，其余按蓝票单价的比例偏差
        return deviation.compareTo("1".equals(config.getUnitPriceAffectType()) ? allowed : bluePrice.multiply(allowed)) <= 0;
    }
}
