/* Stand-in for the sibling base module (kd.imc.bdm.*): sends invoice e-mails, an outside service: each mail is an outbox_email record. */
package kd.imc.bdm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;

public class SendMsgEmailService {
    /** Mails the invoice's files to the address given, else to the invoice's buyer e-mail. */
    public static MsgResponse emailMultiDefaultOrBySelf(DynamicObject invoice, String email) {
        String to = StringUtils.isNotBlank(email) ? email : invoice.getString("buyeremail");
        if (StringUtils.isBlank(to)) {
            throw new MsgException("未设置收件邮箱");
        }
        mail(to, invoice.getString("invoiceno"), invoice.getString("pdffileurl"));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), null);
    }

    /** Mails the link of a zip of the invoices' files. */
    public static void sendEmailZip(String address, String zipUrl, List<DynamicObject> invoices) {
        mail(address, invoices.stream().map(invoice -> invoice.getString("invoiceno")).collect(Collectors.joining(",")), zipUrl);
    }

    private static void mail(String to, String invoiceNos, String attachment) {
        DynamicObject mail = new DynamicObject("outbox_email");
        mail.set("to", to);
        mail.set("invoicenos", invoiceNos);
        mail.set("attachment", attachment);
        Store.save(mail);
    }
}
