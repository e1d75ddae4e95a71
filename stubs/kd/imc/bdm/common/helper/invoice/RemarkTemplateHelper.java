/* Stand-in for the sibling base module (kd.imc.bdm.*): invoice remark templates. */
package kd.imc.bdm.common.helper.invoice;

public class RemarkTemplateHelper {
    /** The remark a fully electronic red invoice carries: the blue invoice and the red confirmation's number. */
    public static String generateRedAllEleRemark(String redConfirmNo, String originalInvoiceNo) {
        return "被红冲蓝字数电发票号码：" + originalInvoiceNo + " 红字发票信息确认单编号：" + redConfirmNo;
    }
}
