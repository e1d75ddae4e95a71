/*
 * While match bills are saved, copies each one's matchstatus onto every original bill linked to it
 * through sim_matchbill_relation. It loads the relation rows whose tbillid is a saved match bill
 * and groups their source ids per match bill. It then loads those original bills with only
 * matchstatus and writes them back through ImcSaveServiceHelper.update.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;

/**
 * 匹配面板保存插件
 */
public class BillMatchDetailSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {//保存匹配单据时同步更新其关联原始单据的匹配状态
        DynamicObject[] matchBills = e.getDataEntities();

        //取匹配单据与原始单据关系表
        DynamicObject[] billRelations = BusinessDataServiceHelper.load(
                "sim_matchbill_relation",
                String.join(",", "sbillid", "tbillid"),
                OrgHelper.getIdFilter(
                        Arrays.stream(matchBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet()),
                        "tbillid"
                ).toArray()
        );

        //匹配单据id做key，对应关联的原始单据id为value
        Map<Object, Set<Object>> relationMap = new HashMap<>(billRelations.length);
        for (DynamicObject billRelation : billRelations) {
            // Groups source bill ids by match bill id. For example, rows (sbillid 1, tbillid 10)
            // and (2, 10) give {10: {1, 2}}.
            Set<Object> sBillIdSet = relationMap.computeIfAbsent(billRelation.get("tbillid"), k -> new HashSet<>());

            sBillIdSet.add(billRelation.get("sbillid"));
        }

        //取原始单据
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "sim_original_bill",
                "matchstatus",
                OrgHelper.getIdFilter(
                        Arrays.stream(billRelations).map(relation -> relation.getLong("sbillid")).collect(Collectors.toSet())
                ).toArray()
        );

        Map<Object, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            // Indexes the original bills by primary key, so the ids in relationMap can be looked
            // up.
            billMap.put(bill.getPkValue(), bill);
        }

        for (DynamicObject matchBill : matchBills) {
            Set<Object> relations = relationMap.getOrDefault(matchBill.getPkValue(), Collections.emptySet());
            for (Object billId : relations) {
                DynamicObject bill = billMap.get(billId);
                // If one original bill is linked to several saved match bills, the last of them in
                // matchBills sets its status.
                bill.set("matchstatus", matchBill.get("matchstatus"));
            }
        }

        // One update call writes all the changed original bills together.
        ImcSaveServiceHelper.update(bills);
    }
}
