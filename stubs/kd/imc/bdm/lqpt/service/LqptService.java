/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the client of the tax authority's invoice
 * platform, a server that can't be had. The platform's side is kept in the host's store under
 * entity keys that start with "taxplatform_": enterprises that have access
 * (taxplatform_enterprise: taxno, jrdwptbh) and the months they confirmed
 * (taxplatform_summary: taxno, month, status); red confirmations are kept by TaxPlatformRedConfirms.
 */
package kd.imc.bdm.lqpt.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.imc.bdm.common.helper.TaxPlatformRedConfirms;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryConfirmOrCancelRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

public class LqptService {
    /** The platform access of the tax number; its platform number is empty when it has none. */
    public LqEpConfig getLqEpConfig(String taxNo) {
        LqEpConfig config = new LqEpConfig();
        DynamicObject enterprise = find("taxplatform_enterprise", "taxno", taxNo, null, null);
        if (enterprise != null) {
            config.setJrdwptbh(enterprise.getString("jrdwptbh"));
        }
        return config;
    }

    /** Confirms the month's summary, or cancels a confirmed one. */
    public synchronized LqptResponse send(SummaryConfirmOrCancelRequest request) {
        DynamicObject enterprise = find("taxplatform_enterprise", "taxno", request.getNsrsbh(), "jrdwptbh", request.getPtbh());
        if (enterprise == null || request.getPtbh() == null) {
            return new LqptResponse(false, "纳税人未接入平台: " + request.getNsrsbh());
        }
        if (request.getYf() == null || request.getXsfsjswjgdm() == null) {
            return new LqptResponse(false, "汇总月份或主管税务机关代码为空");
        }
        DynamicObject summary = find("taxplatform_summary", "taxno", request.getNsrsbh(), "month", request.getYf());
        boolean confirmed = summary != null && "confirmed".equals(summary.getString("status"));
        if ("1".equals(request.getYwlx())) {
            if (!confirmed) {
                return new LqptResponse(false, request.getYf() + " 未确认，不能取消确认");
            }
            summary.set("status", "cancelled");
            return new LqptResponse(true, "取消确认成功");
        }
        if (confirmed) {
            return new LqptResponse(false, request.getYf() + " 已确认");
        }
        if (summary == null) {
            summary = new DynamicObject("taxplatform_summary");
            summary.set("id", Store.newId());
            summary.set("taxno", request.getNsrsbh());
            summary.set("month", request.getYf());
            Store.records("taxplatform_summary").add(summary);
        }
        summary.set("status", "confirmed");
        return new LqptResponse(true, "确认成功");
    }

    /** Confirms, refuses or revokes a red confirmation (see TaxPlatformRedConfirms); the request does not say who asks. */
    public LqptResponse send(RedConfirmBillConfirmRequest request) {
        try {
            return new LqptResponse(true, "成功", TaxPlatformRedConfirms.change(null, request.getUuid(), request.getQrlx()));
        } catch (IllegalStateException e) {
            return new LqptResponse(false, e.getMessage());
        }
    }

    /** Applies for a red confirmation for the asking tax number, which must have platform access. */
    public LqptResponse send(RedConfirmBillApplyRequest request) {
        if (find("taxplatform_enterprise", "taxno", request.getNsrsbh(), null, null) == null) {
            return new LqptResponse(false, "纳税人未接入平台: " + request.getNsrsbh());
        }
        try {
            DynamicObject record = TaxPlatformRedConfirms.apply("0".equals(request.getLrfsf()) ? request.getXsfnsrsbh() : request.getGmfnsrsbh(),
                    request.getXsfnsrsbh(), request.getGmfnsrsbh(), (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSON.toJSON(request));
            return new LqptResponse(true, "成功", new RedConfirmBillApplyResponse(record.getString("govRedConfirmBillUuid"),
                    record.getString("redConfirmBillNo"), record.getString("redConfirmBillStatus")));
        } catch (IllegalStateException e) {
            return new LqptResponse(false, e.getMessage());
        }
    }

    /** A page of the red confirmations where the tax number is seller or buyer. */
    public LqptResponse send(RedConfirmDownloadHeadRequest request) {
        List<RedConfirmDownloadHeadItem> all = new ArrayList<>();
        for (DynamicObject record : Store.records("taxplatform_redconfirm")) {
            if (TaxPlatformRedConfirms.isParty(record, request.getNsrsbh())) {
                RedConfirmDownloadHeadItem item = new RedConfirmDownloadHeadItem();
                item.setXsfnsrsbh(record.getString("salerTaxNo"));
                item.setXsfmc(record.getString("salerName"));
                item.setUuid(record.getString("govRedConfirmBillUuid"));
                item.setHzfpxxqrdbh(record.getString("redConfirmBillNo"));
                all.add(item);
            }
        }
        RedConfirmDownloadHeadResponse page = new RedConfirmDownloadHeadResponse();
        int from = Math.min(all.size(), (request.getPageNumber() - 1) * request.getPageSize());
        page.setList(all.subList(from, Math.min(all.size(), from + request.getPageSize())));
        page.setPageNumber(request.getPageNumber());
        page.setPageSize(request.getPageSize());
        page.setTotal(all.size());
        return new LqptResponse(true, "成功", page);
    }

    /** The detail of one red confirmation that the asking tax number is a party to. */
    public LqptResponse send(RedConfirmDetailRequest request) {
        DynamicObject record;
        try {
            record = TaxPlatformRedConfirms.findFor(request.getNsrsbh(), request.getUuid());
        } catch (IllegalStateException e) {
            return new LqptResponse(false, e.getMessage());
        }
        RedConfirmDetailResponse detail = new RedConfirmDetailResponse();
        detail.setUuid(record.getString("govRedConfirmBillUuid"));
        detail.setHzfpxxqrdbh(record.getString("redConfirmBillNo"));
        detail.setHzqrxxztDm(record.getString("redConfirmBillStatus"));
        detail.setXsfnsrsbh(record.getString("salerTaxNo"));
        detail.setXsfmc(record.getString("salerName"));
        detail.setGmfnsrsbh(record.getString("buyerTaxNo"));
        detail.setLrfsf(record.getString("enterIdentity"));
        detail.setLrrq(Store.toJson(record).getString("redConfirmEnterDate"));
        detail.setLzfphm(record.getString("originalInvoiceNo"));
        detail.setHzcxje(record.getBigDecimal("invoiceAmount"));
        detail.setHzcxse(record.getBigDecimal("totalTax"));
        return new LqptResponse(true, "成功", detail);
    }

    private static DynamicObject find(String entity, String field, Object value, String field2, Object value2) {
        for (DynamicObject record : Store.records(entity)) {
            if (String.valueOf(value).equals(record.getString(field))
                    && (field2 == null || String.valueOf(value2).equals(record.getString(field2)))) {
                return record;
            }
        }
        return null;
    }
}
