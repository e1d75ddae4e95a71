/*
 * Confirms summary records with the platform service. A validator rejects records already at
 * summarystatus "1", and SimLqptSummaryValidator limits records by month and deadline. Inside the
 * transaction, each record is converted to a SummaryConfirmOrCancelRequest, filled by setBaseInfo,
 * marked as a confirm, and sent. The response sets the status to "1" or "-1" together with a
 * result text. The static setBaseInfo is also called by the cancel operation, so changes to it
 * affect both operations.
 */
package kd.imc.sim.formplugin.lqpt.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryConfirmOrCancelRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;

public class SimLqptSummaryConfirmOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Blocks re-confirming; records in "-1" (failed), "2" (cancelled) or empty status may be
        // confirmed again.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject summary = dataEntity.getDataEntity();
                    String summaryStatus = summary.getString("summarystatus");
                    if ("1".equals(summaryStatus)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已确认的无需再次汇总确认", "SimLqptSummaryConfirmOp_0", "imc-sim-formplugin"));
                    }
                }
            }
        });
        e.getValidators().add(new SimLqptSummaryValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] summaryObjs = e.getDataEntities();
        LqptService lqptService = new LqptService();
        for (DynamicObject summaryObj : summaryObjs) {
            SummaryConfirmOrCancelRequest request = DynamicObjectUtil.dynamicObject2Bean(SummaryConfirmOrCancelRequest.class, summaryObj);
            setBaseInfo(lqptService, summaryObj, request);
            // ywlx "0" marks the request as a confirm, in contrast to "1" in the cancel operation.
            request.setYwlx("0");
            LqptResponse response = lqptService.send(request);
            if (response.success()) {
                summaryObj.set("summarystatus", "1");
                // An earlier failure message is cleared so the record does not show stale error
                // text after success.
                summaryObj.set("summaryresult", "");
            } else {
                // "-1" records a failed confirm; the validator still allows such a record to be
                // retried.
                summaryObj.set("summarystatus", "-1");
                // Descriptions longer than 200 characters are cut to their first 200.
                summaryObj.set("summaryresult", response.getDescription().length() > 200 ? response.getDescription().substring(0, 200) : response.getDescription());
            }
        }
        ImcSaveServiceHelper.save(summaryObjs);
    }

    /**
     * Fills the request fields shared by confirm and cancel from the record's epinfo reference and
     * from enterprise data loaded by primary key.
     */
    public static void setBaseInfo(LqptService lqptService, DynamicObject summaryObj, SummaryConfirmOrCancelRequest request) {
        DynamicObject epInfo = summaryObj.getDynamicObject("epinfo");
        // Reloads the enterprise as a full bdm_enterprise_baseinfo object by primary key, so its
        // number can be read.
        epInfo = BusinessDataServiceHelper.loadSingle(epInfo.getPkValue(), "bdm_enterprise_baseinfo");
        // The enterprise number serves as the tax number for both the taxpayer and the seller
        // fields.
        String taxNo = epInfo.getString("number");
        request.setNsrsbh(taxNo);
        request.setXsfnsrsbh(taxNo);
        // The platform configuration is looked up by that tax number and supplies the ptbh value.
        LqEpConfig lqEpConfig = lqptService.getLqEpConfig(taxNo);
        request.setPtbh(lqEpConfig.getJrdwptbh());
        // Loads only the zgswskfjdm field of the bdm_enterprise_info row linked to the same
        // enterprise.
        DynamicObject ep = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "zgswskfjdm", new QFilter("epinfo", "=", epInfo.getPkValue()).toArray());
        // When no such row exists, the tax authority code stays unset; the month (yf) is set
        // either way.
        if (ep != null) {
            request.setXsfsjswjgdm(ep.getString("zgswskfjdm"));
        }
        // The summary month is formatted as "yyyy-MM"; for example, any day in March gives
        // year-"03".
        request.setYf(DateUtils.format(summaryObj.getDate("summarymonth"), "yyyy-MM"));
    }
}
