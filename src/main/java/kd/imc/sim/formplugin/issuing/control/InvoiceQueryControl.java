/*
 * Two helpers for invoice lookup. One returns the stored local file address of an invoice in the
 * requested format and throws a business exception when no file record qualifies. The other opens
 * the invoice read-only in a new main tab.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票查询
 */
public class InvoiceQueryControl {

    private InvoiceQueryControl() {
    }

    /**
     * 发票文件地址：已生成的发票文件记录（sim_vatinvoice_file）中的地址，没有时抛出“未查询到”
     *
     * @param fileType 1 OFD，2 PDF，3 XML
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        // Any fileType other than 1 or 2 is treated as XML, so 0 or 5 also query "xml".
        String type = fileType == 1 ? "ofd" : fileType == 2 ? "pdf" : "xml";
        // Only file records with local file status "1" qualify. loadSingle reads just the local
        // file URL field.
        DynamicObject file = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_file", "localfileurl",
                new QFilter("invoiceid", "=", invoice.getPkValue()).and("filetype", "=", type).and("localfilestatus", "=", "1").toArray());
        if (file == null) {
            throw new KDBizException(String.format("未查询到发票%s的%s文件", invoice.getString("invoiceno"), type));
        }
        return file.getString("localfileurl");
    }

    /** 以查看状态打开发票 */
    public static void showInvoiceView(AbstractFormPlugin plugin, DynamicObject invoice) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sim_vatinvoice");
        parameter.setPkId(invoice.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        // Opens the invoice in a new main tab rather than in a modal, so the current page stays
        // open.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }
}
