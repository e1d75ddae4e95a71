/*
 * Builds merged source bills from the bills in a merge request and records how each original bill
 * relates to its merged bill. Bills are grouped by seller tax number, buyer tax number, buyer name
 * and invoice type, or kept one per group when bill merging is off. Each group becomes one new
 * bill whose header comes from the first bill in the group and whose amounts are summed. Detail
 * rows are appended one by one, and when detail merging is on they are folded into an earlier row
 * with the same key fields. The method returns the new bills together with one relation record for
 * each original bill.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 单据合并：合并单据时，销方、购方、发票类型相同的单据合为一张；合并明细时，同一单据内商品、规格、单位、税率、单价相同的明细合为一行。
 * 合并后的单据取新id，单据编号为原单据编号以逗号相连，每张原单据记一条到合并单据的关系。
 */
public class BillMergeHelper {

    private static final String ITEM = "sim_original_bill_item";

    private static final String[] BILL_AMOUNTS = {"invoiceamount", "totaltax", "totalamount"};

    private static final String[] ITEM_AMOUNTS = {"num", "amount", "tax", "taxamount", "remainvalidamount", "remainvalidtax", "remainvalidnum"};

    /**
     * Fields whose values must all match for two detail rows to count as the same line. Numbers
     * are compared by numeric value and other values by equals.
     */
    private static final String[] ITEM_KEYS = {"goodsname", "spbm", "specification", "unit", "taxrate", "unitprice"};

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        // LinkedHashMap keeps the groups, and so the merged bills, in the order their first bill
        // appears in the request.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : request.getBills()) {
            // With bill merging off, the primary key is the key, so each bill forms its own group
            // and is still copied to a new id. Only its detail rows may be merged.
            String key = request.isMergeBill() ? String.join("#", bill.getString("salertaxno"), bill.getString("buyertaxno"),
                    bill.getString("buyername"), bill.getString("invoicetype")) : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        List<DynamicObject> mergeBills = new ArrayList<>(groups.size());
        List<BillRelationDTO> relations = new ArrayList<>(request.getBills().length);
        for (List<DynamicObject> group : groups.values()) {
            // The first bill in the group supplies the entity type and the copied header values.
            // Every later bill adds only its number, amounts, details and relation.
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject(group.get(0).getDynamicObjectType().getName());
            DynamicObjectUtil.copyDynamicObject(group.get(0), mergeBill, false, false, true);
            mergeBill.set("id", DBServiceHelper.genGlobalLongId());
            // Example: bills "B01" with invoice amount 100 and "B02" with invoice amount 50 in one
            // group give bill number "B01,B02" and invoice amount 150.
            mergeBill.set("billno", group.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",")));
            for (String field : BILL_AMOUNTS) {
                mergeBill.set(field, group.stream().map(bill -> bill.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            DynamicObjectCollection mergeItems = mergeBill.getDynamicObjectCollection(ITEM);
            for (DynamicObject bill : group) {
                for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                    // findSameItem searches the rows already collected for this merged bill,
                    // including rows from earlier bills in the same group, so matching lines are
                    // merged across bills.
                    DynamicObject same = request.isMergeBillDetail() ? findSameItem(mergeItems, item) : null;
                    if (same == null) {
                        DynamicObjectUtil.copyDynamicObject(item, mergeItems.addNew(), true, false, true);
                    } else {
                        for (String field : ITEM_AMOUNTS) {
                            // Only the quantity, amount, tax and remaining fields are summed. The
                            // kept row retains the key fields and all other values of the row that
                            // was added first.
                            same.set(field, same.getBigDecimal(field).add(item.getBigDecimal(field)));
                        }
                    }
                }
                // The relation points from the original bill's id and number to the merged bill's
                // new id. It carries that original bill's own invoice amount and tax, not the
                // group totals.
                relations.add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), null, mergeBill.getLong("id"), null, null,
                        bill.getBigDecimal("invoiceamount"), bill.getBigDecimal("totaltax"), null, null, "sim_match_bill"));
            }
            mergeBills.add(mergeBill);
        }
        return new MergeResponseDTO(mergeBills, relations);
    }

    /**
     * Returns the first collected row whose key fields all match, or null so that the caller adds
     * the item as a new row.
     */
    private DynamicObject findSameItem(DynamicObjectCollection mergeItems, DynamicObject item) {
        for (DynamicObject mergeItem : mergeItems) {
            boolean same = true;
            for (String field : ITEM_KEYS) {
                Object a = mergeItem.get(field);
                Object b = item.get(field);
                // Numbers are compared with compareTo, so a tax rate of 0.13 matches 0.130. Any
                // non-numeric or mixed values fall back to Objects.equals.
                same = same && (a instanceof Number && b instanceof Number
                        ? mergeItem.getBigDecimal(field).compareTo(item.getBigDecimal(field)) == 0 : Objects.equals(a, b));
            }
            if (same) {
                return mergeItem;
            }
        }
        return null;
    }
}
