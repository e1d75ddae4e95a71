/*
 * Handlers called from the red confirmation bill form when a detail field changes. Each handler
 * derives the dependent row fields from the edited one, and most then total the rows into the
 * header. Amount and tax are rounded HALF_UP to 2 decimal places. Unit prices are recomputed from
 * amount divided by quantity through updateField whenever quantity is non-zero. Writes are
 * bracketed by beginInit and endInit so that these programmatic changes do not re-enter the edit
 * handlers.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 红字确认单明细编辑联动：数量、单价、金额、税率、税额之间互算（金额、税额保留2位），并汇总到单据头
 */
public class RedConfirmBillAddControl {

    private RedConfirmBillAddControl() {
    }

    /** 改数量：有单价时按单价算金额，否则按金额反算单价 */
    public static void editNum(AbstractFormPlugin plugin, int row, BigDecimal num, BigDecimal oldNum) {
        IDataModel model = plugin.getModel();
        BigDecimal unitPrice = decimal(model.getValue("unitprice", row));
        // Example: quantity 3 at unit price 10.005 gives 30.015, which rounds to an amount of
        // 30.02. Tax and tax-inclusive amount then follow from the rate.
        if (!MathUtils.isNullOrZero(num) && !MathUtils.isNullOrZero(unitPrice)) {
            setAmount(plugin, row, num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP));
        } else {
            // Without both a quantity and a unit price, the amounts are kept and only the unit
            // prices are refreshed from them. updateField does nothing if the quantity is empty or
            // zero.
            updateField(plugin, row, null);
        }
        countHeadAmount(plugin);
    }

    /** 改金额：按税率算税额和含税金额，再算单价 */
    public static void editAmount(AbstractFormPlugin plugin, int row, BigDecimal amount, BigDecimal oldAmount) {
        // setAmount also refreshes both unit prices when a quantity is present.
        setAmount(plugin, row, amount);
        countHeadAmount(plugin);
    }

    /** 改单价：按税率算含税单价，有数量时算金额 */
    public static void editUnitPrice(AbstractFormPlugin plugin, int row, BigDecimal unitPrice, BigDecimal oldUnitPrice) {
        IDataModel model = plugin.getModel();
        model.beginInit();
        // The tax-inclusive unit price is unit price times (1 + rate) and is not rounded. An empty
        // rate counts as 0.
        model.setValue("taxunitprice", unitPrice == null ? null : unitPrice.multiply(BigDecimal.ONE.add(taxRate(model, row))), row);
        model.endInit();
        BigDecimal num = decimal(model.getValue("num", row));
        if (!MathUtils.isNullOrZero(num) && unitPrice != null) {
            // Amount is quantity times price, rounded. updateField then recomputes both unit
            // prices from the rounded amounts.
            setAmount(plugin, row, num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP));
        }
        countHeadAmount(plugin);
    }

    /** 改含税单价：按税率算单价，有数量时算含税金额 */
    public static void editTaxUnitPrice(AbstractFormPlugin plugin, int row, BigDecimal taxUnitPrice, BigDecimal oldTaxUnitPrice) {
        IDataModel model = plugin.getModel();
        BigDecimal num = decimal(model.getValue("num", row));
        if (!MathUtils.isNullOrZero(num) && taxUnitPrice != null) {
            // With a quantity, this goes through the tax-inclusive amount path, which splits the
            // amount and refreshes the unit prices and header totals.
            editTaxAmount(plugin, row, num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP), null);
            return;
        }
        // Without a quantity, only the unit price is derived from tax-inclusive price divided by
        // (1 + rate). The amounts and header are not changed on this path.
        model.beginInit();
        model.setValue("unitprice", taxUnitPrice == null ? null : UnitPriceHelper.calcPriceOrNum(taxUnitPrice, BigDecimal.ONE.add(taxRate(model, row))), row);
        model.endInit();
    }

    /** 改含税金额：按税率拆出金额和税额，再算单价 */
    public static void editTaxAmount(AbstractFormPlugin plugin, int row, BigDecimal taxAmount, BigDecimal oldTaxAmount) {
        IDataModel model = plugin.getModel();
        // Example: 113 at rate 0.13 gives amount 113 / 1.13 = 100.00. Tax is the remainder 13.00,
        // so amount plus tax always equals the entered total.
        BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(taxRate(model, row)), 2, RoundingMode.HALF_UP);
        model.beginInit();
        model.setValue("taxamount", taxAmount, row);
        model.setValue("amount", amount, row);
        model.setValue("tax", taxAmount.subtract(amount), row);
        model.endInit();
        updateField(plugin, row, null);
        countHeadAmount(plugin);
    }

    /** 改税率：按金额重算税额和含税金额 */
    public static void editTaxRate(AbstractFormPlugin plugin, int row, String taxRate) {
        // The current amount is kept. Tax and tax-inclusive amount are recomputed at the new rate,
        // which is read back from the model.
        setAmount(plugin, row, decimal(plugin.getModel().getValue("amount", row)));
        countHeadAmount(plugin);
    }

    /** 选商品：带出商品名称、税收分类编码、税率、规格型号和单位 */
    public static void editGoodsId(AbstractFormPlugin plugin, AfterF7SelectEvent event, int row) {
        // Only the first selected goods row is used. Amounts are not recomputed here, even though
        // the tax rate changes.
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(event.getListSelectedRowCollection().get(0).getPrimaryKeyValue(), "bdm_goodsinfo");
        if (goods == null) {
            return;
        }
        IDataModel model = plugin.getModel();
        model.setValue("goodsname", goods.get("name"), row);
        model.setValue("goodscode", goods.get("taxcode"), row);
        model.setValue("specification", goods.get("specification"), row);
        model.setValue("unit", goods.get("unit"), row);
        model.setValue("taxrate", goods.getString("taxrate"), row);
    }

    /**
     * 按金额、含税金额和数量重算单价、含税单价
     *
     * @param skipField 不重算的字段，null 时都重算
     */
    public static void updateField(AbstractFormPlugin plugin, int row, String skipField) {
        IDataModel model = plugin.getModel();
        BigDecimal num = decimal(model.getValue("num", row));
        // Unit prices can't be derived without a non-zero quantity, so they are left as they are.
        if (MathUtils.isNullOrZero(num)) {
            return;
        }
        model.beginInit();
        if (!"unitprice".equals(skipField)) {
            model.setValue("unitprice", UnitPriceHelper.calcPriceOrNum(decimal(model.getValue("amount", row)), num), row);
        }
        if (!"taxunitprice".equals(skipField)) {
            model.setValue("taxunitprice", UnitPriceHelper.calcPriceOrNum(decimal(model.getValue("taxamount", row)), num), row);
        }
        model.endInit();
    }

    /** 明细金额、税额、含税金额之和写到单据头 */
    public static void countHeadAmount(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Every row is summed, including rows that were just created.
        DynamicObjectCollection items = model.getEntryEntity("items");
        for (DynamicObject item : items) {
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
            taxAmount = taxAmount.add(item.getBigDecimal("taxamount"));
        }
        model.beginInit();
        model.setValue("invoiceamount", amount);
        model.setValue("totaltax", tax);
        model.setValue("totalamount", taxAmount);
        model.endInit();
    }

    private static void setAmount(AbstractFormPlugin plugin, int row, BigDecimal amount) {
        IDataModel model = plugin.getModel();
        // Example: amount 100.00 at rate 0.06 gives tax 6.00 and tax-inclusive amount 106.00.
        BigDecimal tax = amount.multiply(taxRate(model, row)).setScale(2, RoundingMode.HALF_UP);
        model.beginInit();
        model.setValue("amount", amount, row);
        model.setValue("tax", tax, row);
        model.setValue("taxamount", amount.add(tax), row);
        model.endInit();
        updateField(plugin, row, null);
    }

    private static BigDecimal taxRate(IDataModel model, int row) {
        Object rate = model.getValue("taxrate", row);
        // The rate is read as text or as a number. Null or empty counts as 0, so tax becomes 0 and
        // tax-inclusive values equal the net values.
        return rate == null || "".equals(rate) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(rate));
    }

    private static BigDecimal decimal(Object value) {
        // Null or an empty string becomes null rather than 0, so callers can tell a blank field
        // apart from an entered zero.
        return value == null || "".equals(value) ? null : new BigDecimal(String.valueOf(value));
    }
}
