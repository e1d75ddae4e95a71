/*
 * Matches negative bills against original blue invoices as a progress-reporting background job.
 * execute takes an organisation-wide distributed lock and passes the request map, with keys pks,
 * ismergebill, ismergebilldetail, matchrule and redreason, to billMatchInvoice. That method loads
 * and locks the bills, merges them, and runs the match helper on each merged bill with a config
 * read from the chosen rule. Each result is turned into a match bill, and all saves happen in one
 * new transaction. The outcome reaches the progress form as a map with success and errMsg keys.
 */
package kd.imc.sim.schedule.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.schedule.AbstractJobTask;

/**
 * 负数发票匹配任务
 */
public class NegativeBillMatchTask extends AbstractJobTask {

    private static Log LOGGER = LogFactory.getLog(NegativeBillMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("开始匹配原蓝票", "NegativeBillMatchTask_0", "imc-sim-formplugin"), null);
        // request is the map that dispatchTask stored under the request key.
        Map<String, Object> request = (Map<String, Object>) map.get("request");
        // The lock name joins the request's orgid with this class name, so only one match job per
        // organisation runs at a time; try-with-resources releases it when billMatchInvoice
        // returns or throws.
        try (DLock lock = DLock.create(request.get("orgid") + NegativeBillMatchTask.class.getName(), ResManager.loadKDString("匹配蓝票锁", "NegativeBillMatchTask_1", "imc-sim-formplugin"))) {
            // If tryLock(1000) fails, the job ends at once and reports a failure naming the busy
            // organisation instead of matching.
            if (!lock.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("组织%s正在匹配蓝票，请匹配完成后再进行操作", "NegativeBillMatchTask_2",
                        "imc-sim-formplugin"), request.get("orgid")));
                this.feedbackCustomdata(result);
                return;
            }
            billMatchInvoice(request);
        }
    }

    /**
     * 匹配蓝票
     *
     * @param request 参数
     */
    public void billMatchInvoice(Map<String, Object> request) {
        // pks holds the ids of the sim_original_bill records to match.
        List<Long> jsonArray = (List<Long>) request.get("pks");
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] bills = BusinessDataServiceHelper.load(jsonArray.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        List<String> billNos = Arrays.stream(bills).map(bill -> bill.getString("billno")).collect(Collectors.toList());
        // orgId comes from the first loaded bill and keys both the bill-number lock taken next and
        // its release in the finally block; that lock is taken before the try, so the finally only
        // runs once it is held.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
        // 加锁
        BillOperationLockUtil.getBillsLock(billNos, false, orgId);

        // All three saves below share this new transaction: an exception anywhere in the try marks
        // it for rollback before close, so match bills, relations and source-bill updates are kept
        // or dropped together.
        TXHandle tx = TX.requiresNew();
        try {
            // Merging follows the ismergebill and ismergebilldetail flags; the response supplies
            // the merged bills and relations from each source bill id to its merged bill id.
            MergeRequestDTO mergeRequest = new MergeRequestDTO.Builder().mergeBill((Boolean) request.get("ismergebill"))
                    .mergeBillDetail((Boolean) request.get("ismergebilldetail")).bills(bills).build();

            MergeResponseDTO response = new BillMergeHelper().mergeBill(mergeRequest);
            List<DynamicObject> mergeBills = response.getBills();
            MinusBillMatchConfig matchConfig = buildMatchConfig(request.get("matchrule"));
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            // successSize counts merged bills whose match bill ended with status 1; bills that
            // threw count as failures in the summary, which reports mergeBills.size() minus
            // successSize.
            int successSize = 0;
            // 匹配结果单据集合
            List<DynamicObject> matchBills = new ArrayList<>(mergeBills.size());
            // key 匹配单id value 匹配状态
            Map<Long, String> matchBillStatus = new HashMap<>(mergeBills.size());
            for (int i = 0; i < mergeBills.size(); i++) {
                String desc = String.format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "NegativeBillMatchTask_3", "imc-sim-formplugin"), mergeBills.size(), i + 1);
                // Integer percentage of bills handled so far: with 3 merged bills, i = 0, 1, 2
                // give 33, 66 and 100.
                int process = (i + 1) * 100 / mergeBills.size();
                DynamicObject mergeBill = mergeBills.get(i);
                MinusBillDTO minusBill = createMinusBill(mergeBill);
                minusBill.setRedreason((String) request.get("redreason"));
                minusBill.setConfig(matchConfig);
                // A failure on one bill is logged and reported as progress, and the loop moves on;
                // that bill adds no match bill and no status entry, and the transaction is not
                // marked for rollback for it.
                try {
                    matchHelper.match(minusBill);
                    DynamicObject matchBill = createMatchBill(minusBill, mergeBill);
                    //匹配状态
                    boolean matchFlag = "1".equals(matchBill.get("matchstatus"));
                    if (matchFlag) {
                        successSize++;
                    }
                    this.feedbackProgress(process, String.format(ResManager.loadKDString("%1$s匹配%2$s", "NegativeBillMatchTask_4", "imc-sim-formplugin"),
                            desc, matchFlag ? ResManager.loadKDString("成功", "NegativeBillMatchTask_5", "imc-sim-formplugin")
                                    : ResManager.loadKDString("失败", "NegativeBillMatchTask_6", "imc-sim-formplugin")), null);
                    matchBills.add(matchBill);
                    // Statuses are keyed by match bill id, which createMatchBill sets to the
                    // merged bill id, so they can be found through the relations below.
                    matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
                } catch (Exception e) {
                    LOGGER.error(String.format("单据[%s]匹配失败", mergeBill.getString("billno")), e);
                    this.feedbackProgress(process, String.format(ResManager.loadKDString("%s匹配异常，开始匹配下一个单据", "NegativeBillMatchTask_7", "imc-sim-formplugin"), desc), null);
                }
            }
            // When no match bill was built, nothing is saved and the source bills stay unchanged,
            // yet the result still reports success with the counts.
            if (!CollectionUtils.isEmpty(matchBills)) {
                //保存匹配结果
                ImcSaveServiceHelper.save(matchBills);

                Map<Long, String> billidNoMap = new HashMap<>(matchBills.size());
                for (DynamicObject matchBill : matchBills) {
                    billidNoMap.put(matchBill.getLong("id"), matchBill.getString("billno"));
                }
                //原单据和匹配单关联关系 key 原单据id value 匹配单id
                Map<Long, Long> bill2MatchBill = new HashMap<>(response.getRelations().size());
                List<DynamicObject> relationList = new ArrayList<>(response.getRelations().size());
                for (BillRelationDTO relation : response.getRelations()) {
                    // Relation target ids are match bill ids, so the id-to-number map fills in
                    // each target's bill number before the relation becomes a
                    // sim_matchbill_relation record.
                    relation.settBillNo(billidNoMap.get(relation.gettBillId()));
                    DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
                    DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
                    relationList.add(relationObj);
                    // Several source bills merged into one point to the same target id here.
                    bill2MatchBill.put(relation.getsBillId(), relation.gettBillId());
                }
                //保存关系表
                ImcSaveServiceHelper.save(relationList);
                Arrays.stream(bills).forEach(bill -> {
                    // Each source bill takes the status of the match bill its merged bill
                    // produced; a source bill whose merged bill threw has none and stays as it is.
                    if (!matchBillStatus.containsKey(bill2MatchBill.get(bill.getLong("id")))) {
                        return;
                    }
                    bill.set("matchstatus", matchBillStatus.get(bill2MatchBill.get(bill.getLong("id"))));
                    bill.set("confirmstate", "2");
                    // When hsbz is 1 the confirmed amount is totalamount, otherwise invoiceamount;
                    // the remaining amount, tax and quantity of every item are then zeroed.
                    bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject item : items) {
                        item.set("remainvalidamount", BigDecimal.ZERO);
                        item.set("remainvalidtax", BigDecimal.ZERO);
                        item.set("remainvalidnum", BigDecimal.ZERO);
                    }
                });
                ImcSaveServiceHelper.save(bills);
            }
            result.put("success", Boolean.TRUE);
            result.put("errMsg", String.format(ResManager.loadKDString("共匹配%1$s条，匹配成功%2$s条，匹配失败%3$s条",
                    "NegativeBillMatchTask_8", "imc-sim-formplugin"),
                    mergeBills.size(), successSize, mergeBills.size() - successSize));
        } catch (Exception e) {
            LOGGER.error(String.format("负数匹配蓝票失败,单据编号[%s]", String.join(",", billNos)), e);
            tx.markRollback();
            result.put("success", Boolean.FALSE);
            // A MsgException contributes its own error message, any other exception its getMessage
            // text.
            result.put("errMsg", e instanceof MsgException ? ((MsgException) e).getErrorMsg() : e.getMessage());
        } finally {
            // tx.close and the bill-number unlock run on both paths, and the result is sent only
            // after both.
            tx.close();
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos);
        }
        this.feedbackCustomdata(result);
    }

    /**
     * 创建负数发票匹配入参模型
     *
     * @param mergeBill 合并后的单据
     * @return 负数发票匹配入参模型
     */
    private MinusBillDTO createMinusBill(DynamicObject mergeBill) {
        // The DTO is filled from the merged bill's fields, then DTO item i is paired with merged
        // item i, so both lists must share order and the merged entry must be at least as long.
        MinusBillDTO minusBill = DynamicObjectUtil.dynamicObject2Bean(MinusBillDTO.class, mergeBill);
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < minusBillItems.size(); i++) {
            DynamicObject item = items.get(i);
            // The util runs on the merged item first; its goodsname is then copied to the DTO, and
            // the item itself is kept on the DTO for createMatchBill.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            minusBillItem.setGoodsname(item.getString("goodsname"));
            minusBillItems.get(i).setMergeItem(item);
        }
        return minusBill;
    }

    /**
     * 创建匹配结果
     *
     * @param minusBill 负数发票单据
     * @param mergeBill 合并后的单据
     * @return 匹配单数据
     */
    private DynamicObject createMatchBill(MinusBillDTO minusBill, DynamicObject mergeBill) {
        // The match bill starts as a copy of the merged bill, then takes the merged bill id, the
        // first comma-separated bill number, audited status, the current user as creator, and its
        // apply amounts from the merged totals.
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, false, true, true);
        matchBill.set("id", minusBill.getMergebillId());
        matchBill.set("billno", getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("matchrule", minusBill.getConfig().getId());
        matchBill.set("redreason", minusBill.getRedreason());
        // 1 负数匹配
        matchBill.set("matchtype", "1");
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Any item rows left by the copy are removed, so the entry is rebuilt only from the
        // matched DTO items.
        items.clear();
        boolean matchFlag = true;
        Set<Long> invoiceSet = new HashSet<>();
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        for (MinusBillItemDTO minusBillItem : minusBillItems) {
            DynamicObject item = items.addNew();
            DynamicObject mergeItem = minusBillItem.getMergeItem();
            DynamicObjectUtil.copyDynamicObject(mergeItem, item, false, true, true);
            // matchFlag stays true only while every item has match status 1; with no items it
            // stays true and the bill gets status 1.
            matchFlag = matchFlag && "1".equals(minusBillItem.getMatchStatus());
            item.set("itemmatchstatus", "1".equals(minusBillItem.getMatchStatus()) ? "1" : "-1");
            item.set("id", mergeItem.get("id"));
            item.set("goodsname", minusBillItem.getGoodsname());
            item.set("taxrate", minusBillItem.getTaxRate());
            item.set("spbm", minusBillItem.getSpbm());
            item.set("num", minusBillItem.getNum());
            item.set("unitprice", minusBillItem.getUnitprice());
            // 含税单价取合并后单据明细中的含税单价
            item.set("taxunitprice", mergeItem.getBigDecimal("taxunitprice"));
            item.set("amount", minusBillItem.getAmount());
            // The amount comes from the match result, while the tax comes from the merged item's
            // remainvalidtax.
            item.set("tax", mergeItem.get("remainvalidtax"));
            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            DynamicObjectCollection oriInvoices = item.getDynamicObjectCollection("subentryentity");
            // Each matched original invoice line becomes a sub-entry row, marked with pushstatus
            // -1.
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                DynamicObject oriInvoice = oriInvoices.addNew();
                oriInvoice.set("oriinvoiceid", matchInvoice.getInvoiceid());
                oriInvoice.set("oriinvoicecode", matchInvoice.getInvoicecode());
                oriInvoice.set("oriinvoiceno", matchInvoice.getInvoiceno());
                // 所属明细id
                oriInvoice.set("oriitemid", matchInvoice.getItemid());
                // 所属明细序号
                oriInvoice.set("oriitemseq", matchInvoice.getItemseq());
                // 所属明细金额
                oriInvoice.set("oriitemamount", matchInvoice.getItemAmount());
                // 所属明细税额
                oriInvoice.set("oriitemtax", matchInvoice.getItemTax());
                // 所属明细税率
                oriInvoice.set("oritaxrate", minusBillItem.getTaxRate());
                // 所属明细数量
                oriInvoice.set("oriitemnum", matchInvoice.getItemNum());
                // 所属明细单价
                oriInvoice.set("oriitemunitprice", matchInvoice.getItemUnitprice());
                // 所属明细含税单价
                oriInvoice.set("oriitemtaxunitprice", matchInvoice.getItemTaxUnitprice());
                // 所属明细商品名称
                oriInvoice.set("oriitemgoodsname", matchInvoice.getGoodsName());
                // 所属明细规格
                oriInvoice.set("oriitemspecification", matchInvoice.getSpecification());
                // 所属明细单位
                oriInvoice.set("oriitemunit", matchInvoice.getUnit());
                //发票开票状态
                oriInvoice.set("pushstatus", "-1");
                // Null or zero invoice ids are skipped and the set drops duplicates, so
                // matchinvoicenum counts distinct invoices across all items.
                if (matchInvoice.getInvoiceid() != null && matchInvoice.getInvoiceid() != 0L) {
                    invoiceSet.add(matchInvoice.getInvoiceid());
                }
                matchAmount = matchAmount.add(matchInvoice.getItemAmount());
                matchTax = matchTax.add(matchInvoice.getItemTax());
            }
        }
        // Matched totals are stored negated: lines with amounts 100 and 50 and taxes 13 and 6.5
        // give matchamount -150, matchtax -19.5 and matchtotalamount -169.5.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        matchBill.set("matchinvoicenum", invoiceSet.size());
        matchBill.set("matchstatus", matchFlag ? "1" : "-1");
        return matchBill;
    }

    /**
     * 截取第一个单据编号
     *
     * @param billNo 合并单据编号
     * @return 截取的第一个单据编号
     */
    private String getMergeBillNoFirst(String billNo) {
        try {
            // For a merged number such as A001,A002 the result is A001; a number without commas
            // returns unchanged, and a null makes split throw, so the catch returns null.
            String[] billNos = billNo.split(",");
            return billNos[0];
        } catch (Exception e) {
            return billNo;
        }
    }

    /**
     * 把动态类型转换成负数发票入参设置
     *
     * @param matchrule 匹配规则id
     * @return 负数发票入参设置
     */
    private MinusBillMatchConfig buildMatchConfig(Object matchrule) {
        // The rule is loaded from cache by the id passed as matchrule and copied field by field
        // into the config; the kept id lets createMatchBill record the rule on each match bill.
        DynamicObject matchRule = BusinessDataServiceHelper.loadSingleFromCache(matchrule, "bdm_match_ori_inv_setting");
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(matchRule.getLong("id"));
        config.setStart(matchRule.getInt("starttime"));
        config.setEnd(matchRule.getInt("endtime"));
        config.setTimeType(matchRule.getString("timerange"));
        config.setUnitPriceAffectType(matchRule.getString("deviationtype"));
        config.setUnitPriceAffect(matchRule.getBigDecimal("deviation"));
        config.setBlueOrder(matchRule.getString("redrule"));
        config.setMatchSkp(matchRule.getBoolean("canredtaxcontrol"));
        config.setIgnorePrice(matchRule.getBoolean("ignoreprice"));
        config.setDiscountMatchPrice(matchRule.getBoolean("discountmatchprice"));
        return config;
    }

}
