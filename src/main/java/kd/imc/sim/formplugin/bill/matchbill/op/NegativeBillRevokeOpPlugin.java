/*
 * When bills are un-matched, a validator first rejects any bill whose match bill already appears
 * as a source in the match-to-invoice relation table. The transaction step then looks up the match
 * bills linked to the operated bills. It collects every original bill linked to those match bills,
 * not only the operated ones, and resets their match and confirm fields and the remaining values
 * on their item rows. After saving those bills it deletes the match bills and all of their
 * relation rows, so un-matching one member frees the whole group.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;

public class NegativeBillRevokeOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The validator reads billno for its error message, so the field must be loaded with the
        // data entities.
        args.getFieldKeys().add("billno");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;

                DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_matchbill_relation",
                        String.join(",", "sbillid", "tbillid"),
                        OrgHelper.getIdFilter(Arrays.stream(dataEntities)
                                .map(ExtendedDataEntity::getBillPkId)
                                .collect(Collectors.toSet()), "sbillid")
                                .toArray());
                // Maps each operated bill id to its match bill id; if one source bill has several
                // relation rows, the first tbillid wins and later ones are ignored.
                Map<Object, Object> billRelationMap = Arrays.stream(billRelations).collect(Collectors.toMap(k ->k.get("sbillid") , v -> v.get("tbillid"), (v1, v2) -> v1));


                // Match bill ids become the sbillid filter here, because in the invoice relation
                // table the match bill is the source side.
                DynamicObject[] invRelations = BusinessDataServiceHelper.load("sim_match_inv_relation",
                        "sbillid", OrgHelper.getIdFilter(billRelationMap.values(), "sbillid").toArray());
                Set<Object> pushBillIds = Arrays.stream(invRelations).map(relation -> relation.get("sbillid"))
                                .collect(Collectors.toSet());
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object matchBillId = billRelationMap.get(dataEntity.getBillPkId());
                    // A bill with no relation row gets a null matchBillId and passes; only bills
                    // whose match bill was found among invoice relation sources are rejected.
                    if (matchBillId != null && pushBillIds.contains(matchBillId)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s取消匹配失败，该单据已下推"
                                , "NegativeBillRevokeOpPlugin_0", "imc-sim-formplugin"),
                                dataEntity.getDataEntity().getString("billno")));
                    }
                }
            }
        });
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // The operated bills are the sbillid side of the relation, so this yields the match bill
        // ids they belong to.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_matchbill_relation",
                "tbillid", new QFilter("sbillid", "in", Arrays.stream(args.getDataEntities())
                        .map(DataEntityBase::getPkValue).toArray()).toArray());
        // Bills that were never matched have no relation rows, so nothing is reset or deleted.
        if (billRelations.length == 0){
            return;
        }
        // Re-queries by match bill to pick up every source bill in the same match. For example, if
        // operated bill A shares match bill M with bill B, both A and B come back and both are
        // reset below.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation",
                "sbillid", new QFilter("tbillid", "in", Arrays.stream(billRelations)
                        .map(relation ->relation.getLong("tbillid") ).toArray()).toArray());
        Object[] billIds = Arrays.stream(relations).map(relation -> relation.getLong("sbillid")).toArray();

        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "matchstatus","confirmstate","confirmamount","hsbz",
                        "sim_original_bill_item.remainvalidamount","sim_original_bill_item.remainvalidtax",
                        "sim_original_bill_item.remainvalidnum",
                        "sim_original_bill_item.amount","sim_original_bill_item.taxamount",
                        "sim_original_bill_item.tax","sim_original_bill_item.num"),
                new QFilter("id", "in", billIds).toArray());

        for (DynamicObject bill : bills) {
            bill.set("matchstatus","0");
            bill.set("confirmamount",BigDecimal.ZERO);
            bill.set("confirmstate","0");
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // When hsbz is "1" the remaining amount is restored from taxamount, otherwise from
                // amount, so the full line value becomes matchable again.
                item.set("remainvalidamount", item.get("1".equals(bill.getString("hsbz")) ? "taxamount" : "amount"));
                item.set("remainvalidtax", item.get("tax"));
                item.set("remainvalidnum", item.get("num"));
            }
        }

        // Bills are saved before the match bills and relation rows are deleted, all inside the
        // operation transaction.
        ImcSaveServiceHelper.update(bills);
        // The match bill ids come from the first query; the relation rows removed next come from
        // the wider second query, so every row of the group goes.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"),
                Arrays.stream(billRelations).map(relation-> relation.getLong("tbillid")).toArray());
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_matchbill_relation"),
                Arrays.stream(relations).map(DataEntityBase::getPkValue).toArray());

    }
}
