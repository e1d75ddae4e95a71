/*
 * Lets users cancel confirmation of summary records. It rejects any record whose summarystatus is
 * not "1" and applies the shared month and deadline checks from SimLqptSummaryValidator. Inside
 * the operation transaction, each record becomes a SummaryConfirmOrCancelRequest, filled by
 * SimLqptSummaryConfirmOp.setBaseInfo and sent through LqptService. The outcome is written back to
 * the record, and all records are saved together.
 */
package kd.imc.sim.formplugin.lqpt.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryConfirmOrCancelRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;

public class SimLqptSummaryCancelOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Cancelling only makes sense for a confirmed record, so any summarystatus other than "1"
        // (including null or "-1") blocks the record.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject summary = dataEntity.getDataEntity();
                    String summaryStatus = summary.getString("summarystatus");
                    if (!"1".equals(summaryStatus)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("非已确认的无需不能进行取消确认", "SimLqptSummaryCancelOp_0", "imc-sim-formplugin"));
                    }
                }
            }
        });
        // Added after the status check, so a record can collect errors from both validators.
        e.getValidators().add(new SimLqptSummaryValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] summaryObjs = e.getDataEntities();
        LqptService lqptService = new LqptService();
        for (DynamicObject summaryObj : summaryObjs) {
            SummaryConfirmOrCancelRequest request = DynamicObjectUtil.dynamicObject2Bean(SummaryConfirmOrCancelRequest.class, summaryObj);
            // Reuses the confirm operation's filling of tax number, platform code, tax authority
            // code and month, so both operations send the same base fields.
            SimLqptSummaryConfirmOp.setBaseInfo(lqptService, summaryObj, request);
            // ywlx "1" marks the request as a cancel; the confirm operation sends "0".
            request.setYwlx("1");
            LqptResponse response = lqptService.send(request);
            if (response.success()) {
                // Status "2" marks the record as cancelled; summaryresult is not cleared here.
                summaryObj.set("summarystatus", "2");
            } else {
                // On failure the status is left unchanged and only the description is stored, cut
                // to its first 200 characters.
                summaryObj.set("summaryresult", response.getDescription().length() > 200 ? response.getDescription().substring(0, 200) : response.getDescription());
            }
        }
        // A single save covers successful and failed records alike, so written error text is kept.
        ImcSaveServiceHelper.save(summaryObjs);
    }
}
