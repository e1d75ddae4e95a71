/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the client of the tax authority's invoice
 * platform, a server that can't be had. The platform's side lives in the store under
 * "taxplatform_<resource>" records, each seen by the enterprise whose tax number is in "taxno".
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class AllEleServiceHelper {
    /**
     * Red confirmation requests: apply (the request's salerTaxNo, buyerTaxNo and fields), update
     * (confirmationType Y confirms, N refuses) and revoke of govRedConfirmBillUuid, for the tax
     * number; the detail of one (redconfirm/detail) of the tax number; and issuing an invoice
     * (invoice/issue), which gives its number and time, and finding an issued one by its order number
     * (invoice/querybyorderno with serialNo; taxplatform_invoice records: taxno, orderNo, invoiceno,
     * issuetime, and the links of its files ofdUrl, pdfUrl, xmlUrl).
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> type) {
        JSONObject body = (JSONObject) JSON.toJSON(request);
        JSONObject answer = new JSONObject();
        try {
            switch (body.getString("request_path")) {
                case "redconfirm/apply":
                    DynamicObject record = TaxPlatformRedConfirms.apply(taxNo, body.getString("salerTaxNo"), body.getString("buyerTaxNo"), body);
                    answer = Store.toJson(record);
                    break;
                case "redconfirm/update":
                    answer.put("redConfirmBillStatus", TaxPlatformRedConfirms.change(taxNo, body.getString("govRedConfirmBillUuid"), body.getString("confirmationType")));
                    break;
                case "invoice/issue":
                    DynamicObject invoice = TaxPlatformRedConfirms.issue(taxNo, body);
                    answer.put("invoiceNo", invoice.getString("invoiceno"));
                    answer.put("issueTime", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
                    break;
                case "redconfirm/detail":
                    answer = Store.toJson(TaxPlatformRedConfirms.findFor(taxNo, body.getString("govRedConfirmBillUuid")));
                    break;
                case "invoice/querybyorderno":
                    DynamicObject issued = Store.records("taxplatform_invoice").stream().filter(invoiceRecord -> taxNo.equals(invoiceRecord.getString("taxno"))
                            && body.getString("serialNo").equals(invoiceRecord.getString("orderNo"))).findFirst().orElse(null);
                    if (issued == null) {
                        throw new IllegalStateException("未查询到订单" + body.getString("serialNo") + "的发票");
                    }
                    answer = Store.toJson(issued);
                    break;
                case "redconfirm/revoke":
                    answer.put("redConfirmBillStatus", TaxPlatformRedConfirms.change(taxNo, body.getString("govRedConfirmBillUuid"), "C"));
                    break;
                default:
                    return new AllEleResponseDTO<>(ErrorType.FAIL.getCode(), "不支持的接口: " + body.getString("request_path"));
            }
        } catch (IllegalStateException e) {
            return new AllEleResponseDTO<>(ErrorType.FAIL.getCode(), e.getMessage());
        }
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>(ErrorType.SUCCESS.getCode(), "成功");
        response.setData(answer.toJavaObject(type));
        return response;
    }

    /**
     * Sign-in to the tax platform, a plain stand-in: none is needed unless a bdm_config record (type
     * "login", key the params' salertaxno) says "1"; then the sign-in form (bdm_tax_login) is shown,
     * and its close comes back to the plug-in under "bdm_tax_login".
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params) {
        if (!"1".equals(ImcConfigUtil.getValue("login", String.valueOf(params.get("salertaxno"))))) {
            return false;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdm_tax_login");
        parameter.setCustomParams(params);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "bdm_tax_login"));
        plugin.getView().showForm(parameter);
        return true;
    }

    /** The remark a fully electronic red invoice carries: the blue invoice and the red confirmation's number. */
    public static String setAllERemark(String taxNo, String originalInvoiceCode, String originalInvoiceNo, String infoCode, String orderNo) {
        return kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper.generateRedAllEleRemark(infoCode, originalInvoiceNo);
    }

    /** One page ("page" from 1, "pageSize") of the records of the request path's resource seen by the tax number (taxno or buyerTaxNo). */
    public static <T> AllEleResponseListDTO<T> doPostList(String taxNo, Object request, Class<T> type) {
        JSONObject body = (JSONObject) JSON.toJSON(request);
        String path = body.getString("request_path");
        DynamicObject[] records = BusinessDataServiceHelper.load("taxplatform_" + path.substring(0, path.indexOf('/')), null,
                new QFilter("taxno", "=", taxNo).or("buyerTaxNo", "=", taxNo).toArray());
        int pageSize = body.getIntValue("pageSize");
        List<T> data = new ArrayList<>();
        for (int i = (body.getIntValue("page") - 1) * pageSize; i >= 0 && i < records.length && data.size() < pageSize; i++) {
            data.add(Store.toJson(records[i]).toJavaObject(type));
        }
        return new AllEleResponseListDTO<>(records.length, data);
    }
}
