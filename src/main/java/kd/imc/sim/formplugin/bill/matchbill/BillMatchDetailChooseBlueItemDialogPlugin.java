/*
 * Fills a dialog with lines of one blue invoice and returns the line the user picks to the opening
 * form. afterCreateNewData loads the invoice named by the blueInvoiceFid parameter, clears
 * entryentity and copies each matching line into a new row, adding the invoice code, number and
 * both primary keys. click handles btnok by reading the chosen row back from the model into a JSON
 * object, returning it to the parent view and closing the dialog. The parent must pass
 * blueInvoiceFid and a taxRate string.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.utils.MathUtils;

public class BillMatchDetailChooseBlueItemDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click receives clicks from this button alone.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object blueInvoiceFid = this.getView().getFormShowParameter().getCustomParam("blueInvoiceFid");
        // The cast needs a String, and the value later receives the equals call, so a missing
        // taxRate makes the filter throw. Rates match only as identical text: 0.13 against 0.130
        // does not match.
        String taxRate = (String) this.getView().getFormShowParameter().getCustomParam("taxRate");
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceFid, "sim_vatinvoice");

        DynamicObjectCollection items = invoiceDO.getDynamicObjectCollection("items");

        // Clearing first means the grid lists only lines of this invoice.
        this.getModel().deleteEntryData("entryentity");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject blueItem = items.get(i);

            // only non-discount rows with the requested tax rate and a remaining red-flush amount
            if (!"1".equals(blueItem.getString("rowtype")) &&
                    taxRate.equals(blueItem.getString("taxrate")) &&
                    !MathUtils.isZero(blueItem.getBigDecimal("itemremainredamount"))) {

                // The returned index is the new row, which every setValue below targets.
                int rowIndex = this.getModel().createNewEntryRow("entryentity");

                this.getModel().setValue("invoicecode", invoiceDO.get("invoicecode"), rowIndex);
                this.getModel().setValue("invoiceno", invoiceDO.get("invoiceno"), rowIndex);

                this.getModel().setValue("blueitemseq", blueItem.get("seq"), rowIndex);
                this.getModel().setValue("goodsname", blueItem.get("goodsname"), rowIndex);
                this.getModel().setValue("goodscode", blueItem.get("goodscode"), rowIndex);
                this.getModel().setValue("specification", blueItem.get("specification"), rowIndex);
                this.getModel().setValue("unit", blueItem.get("unit"), rowIndex);
                this.getModel().setValue("unitprice", blueItem.get("unitprice"), rowIndex);
                this.getModel().setValue("taxunitprice", blueItem.get("taxunitprice"), rowIndex);
                this.getModel().setValue("num", blueItem.get("num"), rowIndex);
                this.getModel().setValue("amount", blueItem.get("amount"), rowIndex);
                this.getModel().setValue("tax", blueItem.get("tax"), rowIndex);
                this.getModel().setValue("taxrate", blueItem.get("taxrate"), rowIndex);
                this.getModel().setValue("itemremainredamount", blueItem.get("itemremainredamount"), rowIndex);
                this.getModel().setValue("itemremainredtax", blueItem.get("itemremainredtax"), rowIndex);

                // These keys are kept in the row so click can return them as oriitemid and
                // oriinvoiceid.
                this.getModel().setValue("itemfid", blueItem.getPkValue(), rowIndex);
                this.getModel().setValue("fid", invoiceDO.getPkValue(), rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            EntryGrid grid = this.getControl("entryentity");
            // With nothing selected row 0 is returned; with several rows selected only the first
            // selected index is used.
            int selectRow = 0;
            if (grid.getSelectRows().length > 0) {
                selectRow = grid.getSelectRows()[0];
            }

            // Most keys repeat the grid field names. The renamed ones are oriitemid, oriinvoiceid
            // and oriitemseq, which carry the line key, the invoice key and the line sequence.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("oriitemid", this.getModel().getValue("itemfid", selectRow));

            jsonObject.put("oriinvoiceid", this.getModel().getValue("fid", selectRow));

            jsonObject.put("oriitemseq", this.getModel().getValue("blueitemseq", selectRow));
            jsonObject.put("invoicecode", this.getModel().getValue("invoicecode", selectRow));
            jsonObject.put("invoiceno", this.getModel().getValue("invoiceno", selectRow));
            jsonObject.put("amount", this.getModel().getValue("amount", selectRow));
            jsonObject.put("tax", this.getModel().getValue("tax", selectRow));
            jsonObject.put("taxrate", this.getModel().getValue("taxrate", selectRow));

            jsonObject.put("unitprice", this.getModel().getValue("unitprice", selectRow));
            jsonObject.put("taxunitprice", this.getModel().getValue("taxunitprice", selectRow));

            jsonObject.put("num", this.getModel().getValue("num", selectRow));
            jsonObject.put("itemremainredamount", this.getModel().getValue("itemremainredamount", selectRow));

            jsonObject.put("goodsname", this.getModel().getValue("goodsname", selectRow));
            jsonObject.put("specification", this.getModel().getValue("specification", selectRow));
            jsonObject.put("unit", this.getModel().getValue("unit", selectRow));

            // The data is handed back before the view closes.
            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
        }
    }
}
