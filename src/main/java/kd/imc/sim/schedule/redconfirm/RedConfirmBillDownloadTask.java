/*
 * Downloads the red confirmation bills for the seller tax number of the requested org as a
 * background job, then passes them to RedConfirmBillHelper to be stored. execute rebuilds the
 * request from the job parameters and takes a distributed lock per tax number. It then runs
 * downloadRedConfirmBill, which pages through head queries of 50 bills each and fetches every
 * bill's detail one at a time. Head and detail calls go either to the Lq helpers in this class or
 * to AllEleServiceHelper, chosen once by EnterpriseHelper.isLqptChannel. Progress goes out through
 * feedbackProgress, and the outcome through feedbackCustomdata as "success" and "errMsg" entries.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.AbstractJobTask;

public class RedConfirmBillDownloadTask extends AbstractJobTask {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillDownloadTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始下载红字确认单", "RedConfirmBillDownloadTask_5", "imc-sim-formplugin"), null);

        // Whatever object sits under "request" in the job parameters is written to JSON and read
        // back, so it becomes an AllEleRedConfirmDownLoadRequestDTO whatever its stored form.
        AllEleRedConfirmDownLoadRequestDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")),
                AllEleRedConfirmDownLoadRequestDTO.class);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(request.getOrgId()));
        // The lock key is the seller tax number plus a fixed suffix, so two downloads for one tax
        // number cannot overlap; try-with-resources releases the lock after the download returns
        // or throws.
        try (DLock lock = DLock.create(saleInfo.getSaleTaxNo() + "sim_red_confirm_bill_down",
                ResManager.loadKDString("红字确认单下载锁", "RedConfirmBillDownloadTask_6", "imc-sim-formplugin"))) {
            // If the lock is not obtained within tryLock's wait, failure is reported with the tax
            // number and nothing is downloaded.
            if (!lock.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("税号%s正在下载红字确认单，请下载完成后再进行操作", "RedConfirmBillDownloadTask_3", "imc-sim-formplugin"), saleInfo.getSaleTaxNo()));
                feedbackCustomdata(result);
                return;
            }
            downloadRedConfirmBill(request, saleInfo);
        }
    }

    /**
     * Loops over head pages, collecting each bill's successful detail into responseLists, then
     * stores them all in one helper call and reports the result; each early failure reports and
     * returns without storing anything.
     */
    private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        Map<String, Object> result = new HashMap<>();
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        // The page size 50 is repeated in the totalPage and pageStart arithmetic below, so all
        // three must change together.
        request.setPageSize(50);
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        int pageNo = 1;
        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
        int totalPage;
        do {
            request.setPage(pageNo);
            AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
            if (isLqpt) {
                response = downloadRedConfirmHeadFromLq(request, saleInfo);
            } else {
                response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, AllEleRedConfirmDownLoadResponseDTO.class);
            }
            // Only a failure on the first page aborts here; a failed later page carries on to the
            // checks below.
            if (!response.getSuccess() && pageNo == 1) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", response.getDescription());
                feedbackCustomdata(result);
                return;
            }
            // Ceiling division, recomputed from every response: 120 bills give (120 + 49) / 50 = 3
            // pages, and 100 give 2.
            totalPage = ((response.getTotalElement() + 50 - 1) / 50);
            // Zero-based index of this page's first bill, e.g. 100 for page 3; used only for the
            // progress percentage.
            int pageStart = (pageNo - 1) * 50;
            List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
            // An empty or null page on any pass, including a first page that finds nothing,
            // reports failure and returns, dropping details already collected.
            if (CollectionUtils.isEmpty(responseList)) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("第%1$s页未下载到红字确认单数据", "RedConfirmBillDownloadTask_10", "imc-sim-formplugin"), pageNo));
                feedbackCustomdata(result);
                return;
            }
            for (int i = 0; i < responseList.size(); i++) {
                String desc = String.format(ResManager.loadKDString("正在下载第%1$s页第%2$s条，共%3$s页，共%4$s条", "RedConfirmBillDownloadTask_9", "imc-sim-formplugin"), pageNo, i + 1, totalPage, response.getTotalElement());
                // The same itemRequest object is reused for every bill; only the bill uuid and
                // seller tax number change per call.
                itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
                itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
                AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail;
                if (isLqpt) {
                    detail = downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(), itemRequest);
                } else {
                    detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
                }
                AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
                // A failed detail is skipped without an error, so it is left out of the success
                // count reported later.
                if (detail.getSuccess()) {
                    responseLists.add(data);
                }
                // Uses the zero-based position, so the bar stays below 100 during the loop: page
                // 2, i = 4, 120 bills gives (50 + 4) * 100 / 120 = 45.
                int progress = (pageStart + i) * 100 / response.getTotalElement();
                feedbackProgress(progress, desc, null);
            }
        } while (++pageNo <= totalPage);

        // The count is the number of details that came back successfully, not the total the head
        // query reported.
        result.put("success", Boolean.TRUE);
        result.put("errMsg", String.format(ResManager.loadKDString("下载成功，成功%s条", "RedConfirmBillDownloadTask_8", "imc-sim-formplugin"), responseLists.size()));

        // Storage runs only when at least one detail succeeded; a KDBizException from it turns the
        // result into a failure carrying its message, while other exceptions propagate.
        if (!CollectionUtils.isEmpty(responseLists)) {
            try {
                new RedConfirmBillHelper().download(request, responseLists);
            } catch (KDBizException e) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", e.getMessage());
            }
        }
        feedbackCustomdata(result);
    }

    /**
     * Turns the Lq head query into the same list DTO the AllEleServiceHelper path returns. The
     * errcode is set to ErrorType.SUCCESS's code before querying, and only seller tax number,
     * seller name, uuid and bill number are copied per item. The uuid and tax number are what the
     * detail request needs. An empty or null list returns empty data with no paging fields set,
     * which the caller then reports as an empty page.
     */
    private AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLq(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> responseListDTO = new AllEleResponseListDTO<>();
        responseListDTO.setErrcode(ErrorType.SUCCESS.getCode());
        RedConfirmDownloadHeadRequest lqRequest = RedConfirmBillHelper.formatLqRequest(request, saleInfo);
        RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
        List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
        if (lqList == null || lqList.isEmpty()) {
            responseListDTO.setData(new ArrayList<>(1));
            return responseListDTO;
        }
        List<AllEleRedConfirmDownLoadResponseDTO> downloadList = new ArrayList<>(lqList.size());
        lqList.forEach(invoiceItem -> {
            AllEleRedConfirmDownLoadResponseDTO downloadInvoice = new AllEleRedConfirmDownLoadResponseDTO();
            downloadInvoice.setSalerTaxNo(invoiceItem.getXsfnsrsbh());
            downloadInvoice.setSalerName(invoiceItem.getXsfmc());
            downloadInvoice.setGovRedConfirmBillUuid(invoiceItem.getUuid());
            downloadInvoice.setRedConfirmBillNo(invoiceItem.getHzfpxxqrdbh());
            downloadList.add(downloadInvoice);
        });
        responseListDTO.setPageNo(lqResponse.getPageNumber());
        responseListDTO.setPageSize(lqResponse.getPageSize());
        responseListDTO.setTotalElement(lqResponse.getTotal());
        responseListDTO.setData(downloadList);
        return responseListDTO;
    }

    /**
     * Builds the Lq detail request from the bill's seller tax number and uuid plus the querying
     * tax number, parses the reply through RedConfirmBillHelper and wraps it with the success
     * error code.
     */
    private AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmDetailFromLq(String taxNo, AllEleRedConfirmItemDownLoadRequestDTO itemDownLoad) {
        RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
        lqDetailRequest.setXsfnsrsbh(itemDownLoad.getSalerTaxNo());
        lqDetailRequest.setUuid(itemDownLoad.getGovRedConfirmBillUuid());
        lqDetailRequest.setNsrsbh(taxNo);
        RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(lqDetailRequest);
        AllEleRedConfirmDownLoadResponseDTO parseDetail = RedConfirmBillHelper.parseDownloadResponse(detailResponse);
        AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> responseDTO = new AllEleResponseDTO<>();
        responseDTO.setErrcode(ErrorType.SUCCESS.getCode());
        responseDTO.setData(parseDetail);
        return responseDTO;
    }
}
