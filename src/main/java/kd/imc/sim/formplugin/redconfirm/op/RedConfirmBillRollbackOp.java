/*
 * Rolls back red confirmation bills whose source is "10" and undoes their links to match bills.
 * Bills with upload status "0" or "2" are deleted through the rollbackdelete operation. Uploaded
 * bills in one of the listed statuses are kept and only unlinked. The relation rows for both
 * groups are then followed to sim_match_bill records, whose detail rows get infocode cleared and
 * pushstatus set to "-1" where they match. The match bills are saved before the relation rows are
 * deleted.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;

import org.apache.commons.collections.CollectionUtils;

public class RedConfirmBillRollbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These six fields are the only ones read in beginOperationTransaction.
        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("originalinvoicecode");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("source");
    }

    /**
     * Confirmation statuses from which an already uploaded bill may be unlinked without being
     * deleted.
     */
    private final static Set<String> canRollbackStatus = new ImmutableSet.Builder<String>().add("05"//对方拒绝
            , "06"//已撤销
            , "07"//对方逾期未处理
            , "08"//逾期未处理
            , "09"//已作废
            , "10"//已全额冲红
    ).build();

	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] redConfirms = e.getDataEntities();
        List<Object> deleteIds = new ArrayList<>(redConfirms.length);
        List<Object> deleteRelationIds = new ArrayList<>(redConfirms.length);
        List<Object> deleteRelationNumbers = new ArrayList<>(redConfirms.length);
        Set<String> invoiceCodeNoSet = new HashSet<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            // 只处理来源为10的单据
            if("10".equals(redConfirm.getString("source"))){
                String uploadStatus = redConfirm.getString("uploadstatus");
                if("0".equals(uploadStatus)
                        || "2".equals(uploadStatus)){
                    // Ids sent for deletion join deleteRelationIds only after the delete succeeds.
                    // Their numbers are never added to deleteRelationNumbers.
                    deleteIds.add(redConfirm.getPkValue());
                }else if(canRollbackStatus.contains(redConfirm.getString("confirmstatus"))){
                    deleteRelationIds.add(redConfirm.getPkValue());
                    deleteRelationNumbers.add(redConfirm.getString("number"));
                }else{
                    continue;
                }
                // Code and number are joined with a separator so the pair can be matched against
                // the original invoice code and number of match bill rows.
                invoiceCodeNoSet.add(redConfirm.getString("originalinvoicecode") + "●◆■" + redConfirm.getString("originalinvoiceno"));
            }
        }
        // The cleanup below runs for the bills deleted here and the uploaded bills collected for
        // unlinking.
        OperationResult operationResult = OperationServiceHelper.executeOperate("rollbackdelete", "sim_red_confirm_bill", deleteIds.toArray(), null);
        deleteRelationIds.addAll(operationResult.getSuccessPkIds());
        if(CollectionUtils.isNotEmpty(deleteRelationIds)){
            // Loads only sbillid from the relation rows whose tbillid is one of the collected bill
            // ids.
            DynamicObject[] relations = BusinessDataServiceHelper.load("sim_match_inv_relation", "sbillid", OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
            // Loads the full match bills that the relation rows point to, so their nested entries
            // can be edited and saved.
            DynamicObject[] matchBills = BusinessDataServiceHelper.load(Arrays.stream(relations).map(relation -> relation.get("sbillid")).toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
            for (DynamicObject matchBill : matchBills) {
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject oriItem : oriItems) {
                        // Clears the reference only when infocode equals the number of a bill that
                        // was unlinked.
                        if(deleteRelationNumbers.contains(oriItem.getString("infocode"))){
                            oriItem.set("infocode","");
                        }
                        String invoiceCodeNo = oriItem.getString("oriinvoicecode") + "●◆■" + oriItem.getString("oriinvoiceno");
                        if(invoiceCodeNoSet.contains(invoiceCodeNo)){
                            // Any row whose original invoice appears in invoiceCodeNoSet gets
                            // pushstatus "-1", whether its bill was deleted or unlinked.
                            oriItem.set("pushstatus", "-1");
                        }
                    }
                }
            }
            ImcSaveServiceHelper.save(matchBills);
            // The same id filter is rebuilt, and the relation rows are removed only after the
            // match bills have been saved.
            DeleteServiceHelper.delete("sim_match_inv_relation", OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
        }
    }
}
