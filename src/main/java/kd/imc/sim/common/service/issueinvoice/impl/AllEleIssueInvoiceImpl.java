/*
 * Copies a bill's header fields and each row of its items onto an AllEleIssueRequestDTO, which
 * IssueInvoiceService then posts to the tax service. The original code and number, the red reason
 * and the info code are copied whatever their values, so one builder serves both blue and red
 * bills. Amounts and quantities are copied without rounding or sign change.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueItemRequestDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 数电发票开具
 */
public class AllEleIssueInvoiceImpl {

    private AllEleIssueInvoiceImpl() {
    }

    /**
     * 由单据（发票或红字确认单）组装数电开票请求，明细行号从0起
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject bill) {
        AllEleIssueRequestDTO request = new AllEleIssueRequestDTO();
        request.setOrderNo(bill.getString("orderno"));
        request.setInvoiceType(bill.getString("invoicetype"));
        request.setSalerTaxNo(bill.getString("salertaxno"));
        request.setBuyerTaxNo(bill.getString("buyertaxno"));
        request.setBuyerName(bill.getString("buyername"));
        request.setOriginalInvoiceCode(bill.getString("originalinvoicecode"));
        request.setOriginalInvoiceNo(bill.getString("originalinvoiceno"));
        request.setRedReason(bill.getString("redreason"));
        request.setInfoCode(bill.getString("infocode"));
        request.setInvoiceAmount(bill.getBigDecimal("invoiceamount"));
        request.setTotalTax(bill.getBigDecimal("totaltax"));
        request.setTotalAmount(bill.getBigDecimal("totalamount"));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        // Rows are appended to the list taken from getItems, so the request carries them through
        // that list.
        List<AllEleIssueItemRequestDTO> requestItems = request.getItems();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            AllEleIssueItemRequestDTO requestItem = new AllEleIssueItemRequestDTO();
            // Line numbers are the 0-based row index; for example, the third row sends 2.
            requestItem.setLineNumber(String.valueOf(i));
            requestItem.setGoodsName(item.getString("goodsname"));
            requestItem.setGoodsCode(item.getString("goodscode"));
            requestItem.setTaxRate(item.getString("taxrate"));
            requestItem.setNum(item.getBigDecimal("num"));
            requestItem.setUnitPrice(item.getBigDecimal("unitprice"));
            requestItem.setAmount(item.getBigDecimal("amount"));
            requestItem.setTax(item.getBigDecimal("tax"));
            requestItems.add(requestItem);
        }
        return request;
    }
}
