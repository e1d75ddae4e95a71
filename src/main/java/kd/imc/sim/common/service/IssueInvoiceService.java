/*
 * Issues VAT invoices and motor-vehicle invoices. doIssueInvoice branches on type: an invoice that
 * is not all-electric fails at once without a device, otherwise it is queued as a
 * sim_async_issue_invoice row and reported as submitted. An all-electric invoice is built by
 * AllEleIssueInvoiceImpl and posted under the seller tax number; the outcome is saved on the
 * invoice, and on success the order's failure records are deleted. doIssueVehicleInvoice only
 * sends and wraps the request, and handleVehicleInvoice then copies a successful result onto the
 * vehicle without saving it.
 */
package kd.imc.sim.common.service;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;

/**
 * 开票服务：数电发票直接向税局开具，税控发票交开票设备异步开具（记异步开票记录），机动车发票经开票设备开具
 */
public class IssueInvoiceService {

    private IssueInvoiceService() {
    }

    /**
     * 开具发票并保存开票结果；数电发票成功时返回发票号码，税控发票返回已提交
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice) {
        // This branch makes no call to the tax service; it only records the work for later.
        if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            // 税控发票交开票设备（jqbh）异步开具，结果由异步开票任务查询
            if (StringUtils.isBlank(invoice.getString("jqbh"))) {
                // A missing device is saved on the invoice as failed, and the same message is
                // returned, so the result field and the response agree.
                invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
                invoice.set("result", "未指定开票设备");
                ImcSaveServiceHelper.save(invoice);
                return new MsgResponse(ErrorType.FAIL.getCode(), "未指定开票设备", null);
            }
            // The async row reuses orderno as govorderno and starts querycount at 0.
            DynamicObject asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
            asyncInvoice.set("orderno", invoice.getString("orderno"));
            asyncInvoice.set("govorderno", invoice.getString("orderno"));
            asyncInvoice.set("salertaxno", invoice.getString("salertaxno"));
            asyncInvoice.set("issuechannel", "ly");
            asyncInvoice.set("querycount", 0);
            asyncInvoice.set("createdate", new Date());
            ImcSaveServiceHelper.save(asyncInvoice);
            // The invoice itself is not saved in this branch, so its status stays as the caller
            // left it.
            return new MsgResponse(ErrorType.SUBMITED.getCode(), ErrorType.SUBMITED.getName(), null);
        }
        AllEleIssueRequestDTO request = AllEleIssueInvoiceImpl.buildIssueInvoide(invoice);
        // The issue interface path travels inside the request object.
        request.setRequest_path(AllEleInterfaceTypeEnum.ISSUE_INVOICE.getRequestPath());
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(invoice.getString("salertaxno"), request, JSONObject.class);
        // On failure, the service description becomes both the saved result and the returned
        // message.
        if (!response.getSuccess()) {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", response.getDescription());
            ImcSaveServiceHelper.save(invoice);
            return new MsgResponse(ErrorType.FAIL.getCode(), response.getDescription(), null);
        }
        // Number and time come from the response keys invoiceNo and issueTime; the time is parsed
        // with yyyy-MM-dd HH:mm:ss.
        invoice.set("invoiceno", response.getData().getString("invoiceNo"));
        invoice.set("issuetime", DateUtils.stringToDate(response.getData().getString("issueTime"), "yyyy-MM-dd HH:mm:ss"));
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        ImcSaveServiceHelper.save(invoice);
        // The invoice is saved first, and then the retry records for its order are removed.
        IssueInvoiceFailHelper.deleteFailAutoIssueRecords(invoice.getString("orderno"));
        // The success payload is a JSON string holding only invoiceno.
        JSONObject data = new JSONObject();
        data.put("invoiceno", invoice.getString("invoiceno"));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), data.toJSONString());
    }

    /**
     * 机动车销售统一发票经开票设备（jqbh）开具
     */
    public static ComponentResponse<VehicleInvoiceIssueResponseDTO> doIssueVehicleInvoice(DynamicObject vehicle) {
        // Nothing is changed or saved here; the caller gets success false with the message.
        if (StringUtils.isBlank(vehicle.getString("jqbh"))) {
            return new ComponentResponse<>(false, "未指定开票设备", null);
        }
        // A plain JSONObject carrying the issue path, the order number, the device, and
        // totalamount sent as invoiceAmount.
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.ISSUE_INVOICE.getRequestPath());
        request.put("orderNo", vehicle.getString("orderno"));
        request.put("jqbh", vehicle.getString("jqbh"));
        request.put("invoiceAmount", vehicle.getBigDecimal("totalamount"));
        // Posted under the seller tax number, as for all-electric invoices.
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(vehicle.getString("salertaxno"), request, JSONObject.class);
        if (!response.getSuccess()) {
            return new ComponentResponse<>(false, response.getDescription(), null);
        }
        // issueTime is kept as text here, and handleVehicleInvoice parses it.
        VehicleInvoiceIssueResponseDTO data = new VehicleInvoiceIssueResponseDTO();
        data.setInvoiceNo(response.getData().getString("invoiceNo"));
        data.setIssueTime(response.getData().getString("issueTime"));
        return new ComponentResponse<>(true, ErrorType.SUCCESS.getName(), data);
    }

    /** 开具成功的机动车发票记下发票号码、开票时间，置为开票成功 */
    public static void handleVehicleInvoice(ComponentResponse<VehicleInvoiceIssueResponseDTO> response, DynamicObject vehicle) {
        // A failed response leaves the vehicle untouched, including its result field.
        if (!response.isSucess()) {
            return;
        }
        vehicle.set("invoiceno", response.getData().getInvoiceNo());
        vehicle.set("issuetime", DateUtils.stringToDate(response.getData().getIssueTime(), "yyyy-MM-dd HH:mm:ss"));
        vehicle.set("issuestatus", IssueStatusEnum.ok.getCode());
        // Clears any earlier error text; the caller must save the vehicle.
        vehicle.set("result", "");
    }
}
