/*
 * Turns each selected bill into red-offset documents after a red-offset request to the tax
 * authority. beginOperationTransaction follows sim_matchbill_relation (sbillid to tbillid) to the
 * matched bills. For each matched bill it groups the not-yet-pushed sub-entries by original
 * invoice code and number, loads the blue invoice for each group and builds either a red
 * confirmation bill or a red invoice from it. It then marks the sub-entries pushed, saves the bill
 * and saves the collected line relations. The ids of new red invoices can travel in the operation
 * option variable invoiceIds to afterExecuteOperationTransaction, which submits those invoices to
 * the message queue.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractSplitQuantityService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 向税局申请红冲之后进行的红冲操作
 *  1. 按发票代码号码分组,生成红票信息/红冲确认单信息
 *  2. 保存明细红冲数量关系
 *  3. 如果自动开票,推送到队列等待自动开票
 */
public class NegativeBillRedOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(NegativeBillRedOpPlugin.class);

    /**
     * Runs inside the operation transaction. Any KDBizException thrown here or in the two create
     * methods propagates and stops processing of the remaining matched bills. The relation load
     * must come first because matched bills are reached only through the tbillid values of those
     * relation rows.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The primary keys of these entities are the sbillid values used to find relation rows; an
        // empty selection yields no relations and therefore no matched bills.
        DynamicObject[] bills = e.getDataEntities();

        //根据匹配单获取匹配单关系，获取对应所有匹配单数据
        DynamicObject[] billRelations = BusinessDataServiceHelper.load(
                "sim_matchbill_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"),
                new QFilter("sbillid", "in",
                        Arrays.stream(bills)
                                .map(DataEntityBase::getPkValue)
                                .toArray())
                        .toArray());
        // 获取所有匹配单信息
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(
                Arrays.stream(billRelations).map(relation -> relation.getLong("tbillid")).toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // 需要新增的红票集合
        List<DynamicObject> redInvoiceLit = new ArrayList<>(matchBills.length);
        // 发票匹配关系集合
        List<BillRelationDTO> relationList = new ArrayList<>(matchBills.length);
        // Each matched bill is handled completely before the next: grouping, document creation,
        // flag update and relation save.
        for (DynamicObject matchBill : matchBills) {
            DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            // Keys join invoice code and number with the "●◆■" separator, which is split again
            // further down. Example: code "A1" and number "B2" give the key "A1●◆■B2", which
            // splits back to ["A1", "B2"]. Each key becomes one red document.
            Map<String, List<DynamicObject>> invoiceMap = new HashMap<>(matchItems.size());
            // 匹配子单id和匹配单主表行对应的内存map
            Map<Long, DynamicObject> subItem2ItemMap = new HashMap<>(matchItems.size());
            for (DynamicObject matchItem : matchItems) {
                DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subItem : subItems) {
                    //直接过滤已经推送完毕的数据,就是有红票的数据
                    if ("1".equals(subItem.getString("pushstatus"))){
                        // A sub-entry whose pushstatus is "1" already produced a red document, so
                        // repeating the operation only handles sub-entries that were not pushed.
                        continue;
                    }
                    // 根据发票代码号码分组
                    List<DynamicObject> dynamicObjects = invoiceMap.computeIfAbsent(
                            subItem.getString("oriinvoicecode") + "●◆■" + subItem.getString("oriinvoiceno"), k -> new ArrayList<>());
                    dynamicObjects.add(subItem);
                    // Maps a sub-entry id to its parent row of sim_original_bill_item. The create
                    // methods need that parent row id to fill the relation DTO.
                    subItem2ItemMap.putIfAbsent(subItem.getLong("id"), matchItem);
                }
            }
            // 没有可红冲的数据时报错
            if (invoiceMap.size() == 0) {
                // Raised when this matched bill has no sub-entries or all of them are already
                // pushed, so an operation on fully red-offset data fails instead of silently doing
                // nothing.
                throw new KDBizException(ResManager.loadKDString("没有可红冲的数据。",
                        "NegativeBillRedOpPlugin_0", "imc-sim-formplugin"));
            }

            // 默认以主表信息为准
            String invoiceType = matchBill.getString("invoicetype");

            Set<Map.Entry<String, List<DynamicObject>>> entries = invoiceMap.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                // Index 0 is the code and index 1 is the number, in the same order the key was
                // built.
                String[] invoiceCodeNo = entry.getKey().split("●◆■");
                // Loads the blue invoice matching the group's code and number, including the item
                // collection that the create methods look up by item id.
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(
                        "sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNo[0], invoiceCodeNo[1]).toArray()
                        );
                // 收集子表信息生成红冲确认单
                if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                    // All-e invoice types get a red confirmation bill instead of a red invoice.
                    // Nothing is added to redInvoiceLit, so these groups never reach the
                    // auto-issue list.
                    createRedConfirm(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList);
                    continue;
                }
                // Other invoice types get a red invoice, which is saved inside createRedInvoice
                // and collected here for possible auto-issue.
                redInvoiceLit.add(createRedInvoice(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList));
            }

            //如果全部都执行完成成功,那么修改标志位
            for (DynamicObject matchItem : matchItems) {
                // Reached only after every group of this bill succeeded. All sub-entries are set
                // to "1", including those skipped earlier, so the next run starts from an
                // all-pushed state.
                DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subItem : subItems) {
                    //推送完成标志位
                    subItem.set("pushstatus","1");
                }
            }
            // Persists the pushed flags; without this save the same sub-entries would be
            // red-offset again on the next run.
            ImcSaveServiceHelper.save(matchBill);

            List<DynamicObject> relations = new ArrayList<>(relationList.size());
            for (BillRelationDTO relation : relationList) {
                DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
                // Copies the DTO's fields into a new sim_match_inv_relation record that links a
                // matched-bill row and sub-entry to a red document line.
                DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
                relations.add(relationObj);
            }
            // Saves only the relations produced for the current matched bill, because the list is
            // emptied right after.
            ImcSaveServiceHelper.save(relations);
            // 已保存的关系不再随下一张匹配单重复保存
            relationList.clear();
        }
        // 获取自动开票状态
        if (CollectionUtils.isNotEmpty(redInvoiceLit)){
            OperateOption option = this.getOption();
            // Auto-issue is triggered only when the caller set the option variable autoIssue to
            // "1".
            if (option.containsVariable("autoIssue") && "1".equals(option.getVariableValue("autoIssue"))){
                // Stores the new red invoice keys as a comma-joined string, e.g. keys 101 and 102
                // become "101,102". afterExecuteOperationTransaction splits and parses this value.
                option.setVariableValue("invoiceIds", redInvoiceLit.stream().map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Builds and saves one red confirmation bill for a single blue invoice from the given
     * sub-entries. It appends one relation DTO per sub-entry to relationList, which the caller
     * saves afterwards.
     */
    private void createRedConfirm(DynamicObject matchBill, DynamicObject invoice, List<DynamicObject> oriItems,
                                  Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Starts from the blue invoice's header fields. Id, numbers, amounts and status fields are
        // then overwritten so the copy does not keep the blue invoice's identity.
        DynamicObjectUtil.copyDynamicObject(invoice, redConfirm, false, true, true);
        redConfirm.set("id", DBServiceHelper.genGlobalLongId());
        redConfirm.set("issuestatus", "2");

        redConfirm.set("originalinvoicecode", invoice.get("invoicecode"));
        redConfirm.set("originalinvoiceno", invoice.get("invoiceno"));
        redConfirm.set("originalissuetime", invoice.get("issuetime"));
        redConfirm.set("originalinvoiceamount", invoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", invoice.get("totaltax"));

        redConfirm.set("drawer", matchBill.get("drawer"));
        redConfirm.set("reviewer", matchBill.get("reviewer"));
        redConfirm.set("payee", matchBill.get("payee"));
        redConfirm.set("systemsource", matchBill.get("systemsource"));
        redConfirm.set("billno", matchBill.get("billno"));

        redConfirm.set("createtime", new Date());
        String invoiceType = matchBill.getString("invoicetype");
        if(!InvoiceUtils.isAllEInvoice(invoiceType)){
            redConfirm.set("paperflag", "Y");
            if(InvoiceUtils.isNormalInvoice(invoiceType)){
                redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            }
            else{
                redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }
        }
        redConfirm.set("originalinvoicetype", invoice.get("invoicetype"));
        redConfirm.set("originalEtaxInvoiceNo", invoice.get("alletaxinvoiceno"));

        redConfirm.set("orderno", UUID.next());
        redConfirm.set("hsbz", "0");
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("useorg", matchBill.get("org"));
        redConfirm.set("createorg", matchBill.get("org"));
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("applicant", "2");
        // The matched bill's red reason code is translated into the confirmation bill's own reason
        // code through the enum.
        redConfirm.set("redreason", RedConfirmBillRedReasonEnum.getCodeByBillCode(matchBill.getString("redreason")));
        redConfirm.set("source", "10");

        // The bill status is resolved by the helper from the table name and the code "10" rather
        // than set as a literal.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));

        redConfirm.set("invoicetype", matchBill.get("invoicetype"));
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // Indexes the blue invoice items by id so each sub-entry can find its blue line through
        // oriitemid.
        Map<Long, DynamicObject> itemIdMap = new HashMap<>(invoiceItems.size());
        for (DynamicObject invoiceItem : invoiceItems) {
            itemIdMap.putIfAbsent(invoiceItem.getLong("id"), invoiceItem);
        }
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
        // Drops the item lines that may have been copied with the header, so the bill contains
        // only the lines being red-offset.
        confirmItems.clear();
        for (DynamicObject oriItem : oriItems) {
            DynamicObject confirmItem = confirmItems.addNew();
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);
            // The tax rate code is looked up from the blue line's goods code instead of being
            // copied.
            confirmItem.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
            confirmItem.set("id", DBServiceHelper.genGlobalLongId());
            confirmItem.set("rowtype", "0");
            confirmItem.set("originseq", oriItem.get("oriitemseq"));
            // Red lines carry negated sub-entry amounts. Example: oriitemamount 100 and oriitemtax
            // 13 give amount -100, tax -13 and taxamount -113.
            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            confirmItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            confirmItem.set("tax", tax);
            confirmItem.set("taxamount", amount.add(tax));
            confirmItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
            // 按单价计算数量
            if(!MathUtils.isNullOrZero(confirmItem.getBigDecimal("unitprice"))){
                confirmItem.set("num", UnitPriceHelper.calcPriceOrNum(amount,confirmItem.getBigDecimal("unitprice")));
            }
            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            // Parent row of the sub-entry, taken from the map built during grouping. Its id
            // becomes the matched-bill line id in the relation, while the sub-entry id is stored
            // as the sub-detail id.
            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redConfirm.getLong("id"),
                    redConfirm.getString("billno"),
                    confirmItem.getLong("id"),
                    amount,
                    tax,
                    confirmItem.getBigDecimal("num"),
                    confirmItem.getBigDecimal("unitprice"),
                    "sim_red_confirm_bill");
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }
        // Header totals are sums of the negated lines. Example: lines -100/-13 and -50/-6.5 give
        // invoiceamount -150, totaltax -19.5 and totalamount -169.5.
        redConfirm.set("invoiceamount", invoiceAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", invoiceAmount.add(totalTax));
        // 清一下冗余信息
        redConfirm.set("invoiceno", "");

        redConfirm.set("issuestatus", "2");
        // Saved through the platform save operation, so that operation's own processing runs. A
        // failed result is turned into a KDBizException carrying its error message, which aborts
        // the whole bill run.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
        }
    }


    /**
     * Builds and saves one red invoice for a single blue invoice from the given sub-entries, adds
     * one relation DTO per sub-entry to relationList and returns the invoice for the auto-issue
     * list.
     */
    private DynamicObject createRedInvoice(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                                           Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList) {
        DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInvoice, false, true, true);
        //统一兼容配置默认值
        AbstractSplitQuantityService.buildMainInvoiceData(redInvoice);
        // A fresh global id is assigned before the lines are built because each relation DTO
        // records this id.
        redInvoice.set("id", DBServiceHelper.genGlobalLongId());

        // 蓝票特殊信息
        redInvoice.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInvoice.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInvoice.set("originalissuetime", blueInvoice.get("issuetime"));
        redInvoice.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        // Marks the new record as a red invoice; the original* fields above tie it back to the
        // blue invoice.
        redInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());

        // userInfo
        redInvoice.set("orgid", matchBill.get("org"));
        redInvoice.set("buyeraddr", matchBill.get("buyeraddr"));
        redInvoice.set("buyerbank", matchBill.get("buyerbank"));
        redInvoice.set("buyeremail", matchBill.get("buyeremail"));
        redInvoice.set("buyerphone", matchBill.get("buyerphone"));
        redInvoice.set("saleraddr", matchBill.get("saleraddr"));
        redInvoice.set("salerbank", matchBill.get("salerbank"));
        redInvoice.set("drawer", matchBill.get("drawer"));
        redInvoice.set("reviewer", matchBill.get("reviewer"));
        redInvoice.set("payee", matchBill.get("payee"));
        redInvoice.set("systemsource", matchBill.get("systemsource"));
        redInvoice.set("remark", matchBill.get("remark"));
        redInvoice.set("invoicetype", matchBill.get("invoicetype"));
        redInvoice.set("redreason", matchBill.get("redreason"));
        // Builds a new bill number from "200_", a batch number and "_0001". The matched bill's
        // number goes to batchbelong, so the red invoice can be traced back to its matched bill.
        redInvoice.set("billno", "200_" + UUID.getBatchNumber() + "_0001");
        redInvoice.set("batchbelong", matchBill.getString("billno"));

        //处理一下默认属性
        redInvoice.set("invoicestatus", "");
        redInvoice.set("fileurl", "");
        redInvoice.set("pdffileurl", "");
        redInvoice.set("xmlfileurl", "");
        redInvoice.set("snapshoturl", "");
        redInvoice.set("ofdstatus", "");
        redInvoice.set("checkcode", "");
        redInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        redInvoice.set("invoicecopy", "");
        redInvoice.set("baseinvoicetype", 0);
        redInvoice.set("result", "");
        redInvoice.set("datahash", "");
        redInvoice.set("invalider", "");
        redInvoice.set("invaliddate", null);
        // A red invoice has nothing left to red-offset, so the remaining and red-offsettable
        // amounts start at zero.
        redInvoice.set("remainredamount", BigDecimal.ZERO);
        redInvoice.set("canredtaxamount", BigDecimal.ZERO);
        redInvoice.set("downloadflag", "0");
        redInvoice.set("printflag", "0");
        redInvoice.set("skm", "");
        redInvoice.set("wxid", "");
        redInvoice.set("cardbagstatus", "-1");
        redInvoice.set("reissuestatus", "0");
        redInvoice.set("reorderno", "");
        redInvoice.set("abolishtype", "");
        redInvoice.set("abolishreason", "");
        redInvoice.set("uploadismcstatus", "0");
        // Takes whatever orderno holds after the copy and the defaults call.
        redInvoice.set("thirdserialno", redInvoice.getString("orderno"));
        redInvoice.set("occupystatus", "0");
        // The current request user and time are recorded as the last modification.
        redInvoice.set("modifier", RequestContext.get().getUserId());
        redInvoice.set("modifytime", new Date());
        redInvoice.set("inventorymark", "0");
        redInvoice.set("hsbz", "0");

        // 明细大致同蓝票明细,金额税额取负数
        DynamicObjectCollection invoiceItems = blueInvoice.getDynamicObjectCollection("items");
        // Same id index as in createRedConfirm: sub-entries reach their blue line through
        // oriitemid.
        Map<Long, DynamicObject> itemIdMap = new HashMap<>(invoiceItems.size());
        for (DynamicObject invoiceItem : invoiceItems) {
            itemIdMap.putIfAbsent(invoiceItem.getLong("id"), invoiceItem);
        }
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection redInvoiceItems = redInvoice.getDynamicObjectCollection("items");
        // Removes any copied lines so only the selected sub-entries become red lines.
        redInvoiceItems.clear();
        for (DynamicObject oriItem : oriItems) {
            DynamicObject redInvoiceItem = redInvoiceItems.addNew();
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInvoiceItem, false, true, true);
            redInvoiceItem.set("id", DBServiceHelper.genGlobalLongId());
            redInvoiceItem.set("rowtype", "0");
            // Negated like the confirmation bill lines: 100 and 13 become -100, -13 and taxamount
            // -113.
            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInvoiceItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInvoiceItem.set("tax", tax);
            redInvoiceItem.set("taxamount", amount.add(tax));
            redInvoiceItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
            // Red lines start with no remaining red-offset amount or tax.
            redInvoiceItem.set("itemremainredamount", BigDecimal.ZERO);
            redInvoiceItem.set("itemremainredtax", BigDecimal.ZERO);
            BigDecimal unitPrice = redInvoiceItem.getBigDecimal("unitprice");
            // Quantity is recomputed from the negated amount only when the copied unit price is
            // non-zero.
            if(!MathUtils.isNullOrZero(unitPrice)){
                redInvoiceItem.set("num", UnitPriceHelper.calcPriceOrNum(amount, unitPrice));
            }

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            // Parent matched-bill row for this sub-entry. The relation records it, this red line
            // and the sub-entry id, with target entity sim_vatinvoice.
            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redInvoice.getLong("id"),
                    redInvoice.getString("billno"),
                    redInvoiceItem.getLong("id"),
                    amount,
                    tax,
                    redInvoiceItem.getBigDecimal("num"),
                    redInvoiceItem.getBigDecimal("unitprice"),
                    "sim_vatinvoice");
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }
        // Header totals are the sums of the negated line amounts and taxes, with totalamount as
        // their sum.
        redInvoice.set("invoiceamount", invoiceAmount);
        redInvoice.set("totaltax", totalTax);
        redInvoice.set("totalamount", invoiceAmount.add(totalTax));

        // 清一下冗余信息--红冲不需要
        redInvoice.set("invoicecode", "");
        redInvoice.set("invoiceno", "");
        redInvoice.set("issuetime", null);

        redInvoice.set("contraststatus", "10");
        redInvoice.set("mergelable", "");

        // Saved directly here. Its primary key was already assigned above, so the caller can put
        // it into invoiceIds.
        ImcSaveServiceHelper.save(redInvoice);

        return redInvoice;
    }

    /**
     * 如果传递过待开票的发票id列表,则把数据推送到mq
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the operation transaction and does nothing unless beginOperationTransaction
        // stored invoiceIds, which happens only for auto-issue with at least one red invoice.
        OperateOption option = this.getOption();
        if (!option.containsVariable("invoiceIds")){
            return;
        }
        String invoiceIdsStr = option.getVariableValue("invoiceIds");
        if (StringUtils.isNotBlank(invoiceIdsStr)){
            // Each comma-separated part is parsed as a long key, e.g. "101,102" gives 101 and 102.
            // A blank value is skipped by the check above.
            Object[] invoiceIds = Arrays.stream(invoiceIdsStr.split(",")).map(Long::parseLong).toArray();
            // Loads only the fields listed here for the invoices being sent, then hands them to
            // the MQ helper for issuing.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    String.join(",", "salertaxno", "jqbh", "orderno", "issuestatus", "result", "issuesource"),
                    new QFilter("id", "in", invoiceIds).toArray());
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
        }
    }
}
