/*
 * Runs invoice-body reconciliation queries for a seller tax number as a realtime background job
 * and returns every row found. dispatchTask, called with a SimAllEleAccountCheckPlugin, builds a
 * job naming this class with the request in its parameters and dispatches it through JobForm on
 * the plugin's view. execute rebuilds the request, takes a lock per seller tax number and runs
 * queryInvoiceBody, which pages through the service 50 rows at a time. The rows come back in
 * custom data under "responseLists" beside "success" and "errMsg".
 */
package kd.imc.sim.schedule.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;
import kd.imc.sim.formplugin.report.plugin.SimAllEleAccountCheckPlugin;

public class AllEleInvoiceBodyQueryTask extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(AllEleInvoiceBodyQueryTask.class);

    /**
     * Builds and dispatches the job; the app id comes from the plugin's form parameters, and the
     * close callback returns to the plugin under the key "dispatchTask".
     */
    public static void dispatchTask(SimAllEleAccountCheckPlugin listPlugin, AllEleQueryInvoiceBodyDTO request) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(listPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("数电对账定时任务");
        // A random UUID gives each dispatch its own job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AllEleInvoiceBodyQueryTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("request", request);
        jobInfo.setParams(params);

        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(new CloseCallBack(listPlugin, "dispatchTask"));
        // The user may send the job to the background; the form timeout is set to 600.
        formInfo.setCanBackground(true);
        formInfo.setTimeout(600);

        JobForm.dispatch(formInfo, listPlugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始进行数电对账", "AllEleInvoiceBodyQueryTask_5", "imc-sim-formplugin"), null);
        LOGGER.info("AllEleInvoiceBodyQueryTaskStart");
        // The request object is turned into AllEleQueryInvoiceBodyDTO by a JSON round trip, as in
        // the other scheduled tasks.
        AllEleQueryInvoiceBodyDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")),
                AllEleQueryInvoiceBodyDTO.class);
        String sellerTaxNo = request.getSellerTaxNo();

        // Locked per seller tax number, so a second reconciliation for the same number reports
        // failure instead of running alongside.
        try (DLock lock = DLock.create(sellerTaxNo + "allEleInvoiceBodyQuery", ResManager.loadKDString("数电对账锁", "AllEleInvoiceBodyQueryTask_6", "imc-sim-formplugin"))) {
            if (!lock.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("税号%s正在对账，请等待本次对账任务完成后再操作。", "AllEleInvoiceBodyQueryTask_3", "imc-sim-formplugin"), sellerTaxNo));
                feedbackCustomdata(result);
                return;
            }
            queryInvoiceBody(request, sellerTaxNo);
        }
    }

    /**
     * Requests pages until the page count taken from the latest response is passed, appending each
     * page's rows; the whole loop sits in one try, so any exception reports failure instead of the
     * rows collected so far.
     */
    private void queryInvoiceBody(AllEleQueryInvoiceBodyDTO request, String sellerTaxNo) {
        try {
            request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
            request.setPageSize(50);
            int pageNo = 1;
            List<AllEleQueryInvoiceBodyResponseDTO> responseLists = new ArrayList<>();
            int totalPage;
            do {
                request.setPage(pageNo);
                AllEleResponseListDTO<AllEleQueryInvoiceBodyResponseDTO> response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleQueryInvoiceBodyResponseDTO.class);

                // Page count is a ceiling division by 50: 101 rows give 101 / 50 = 2 with
                // remainder 1, so 3 pages.
                int totalElement = response.getTotalElement();
                int residue = totalElement % 50;
                totalPage = totalElement / 50;
                if (residue > 0) {
                    totalPage = totalPage + 1;
                }

                List<AllEleQueryInvoiceBodyResponseDTO> data = response.getData();

                // A page with null data adds nothing, but paging still goes on.
                if (null != data) {
                    responseLists.addAll(data);
                }
                String desc = String.format(ResManager.loadKDString("正在下载第%1$s页，共%2$s页", "AllEleInvoiceBodyQueryTask_9", "imc-sim-formplugin"), pageNo, totalPage);
                int progress;
                // With no rows the first request is the only one; progress is set to 100 and the
                // loop exits.
                if (totalPage == 0) {
                    progress = 100;
                } else {
                    // Counts completed pages, e.g. page 2 of 3 gives 200 / 3 = 66.
                    progress = pageNo * 100 / totalPage;
                }
                feedbackProgress(progress, desc, new HashMap<>());
                pageNo = pageNo + 1;
            } while (pageNo <= totalPage);

            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            result.put("errMsg", ResManager.loadKDString("查询成功", "AllEleInvoiceBodyQueryTask_8", "imc-sim-formplugin"));
            // All rows from every page go back together in this single entry.
            result.put("responseLists", responseLists);
            feedbackCustomdata(result);
        } catch (Exception e) {
            // Logs the class name directly followed by the message, then reports failure with the
            // exception message.
            LOGGER.error(AllEleInvoiceBodyQueryTask.class.getSimpleName() + e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
            feedbackCustomdata(result);
        }
    }
}
