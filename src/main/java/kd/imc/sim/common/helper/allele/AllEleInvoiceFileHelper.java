/*
 * Builds three file formats from one invoice object and passes each to store. xml gives the data
 * file, lines gives the text of a one-page PDF, and the OFD is a zip that embeds the same XML.
 * store uploads the bytes under the simeinv invoice directory as invoiceno plus extension and
 * records the URL and status on the file record. It copies the URL onto the invoice only when the
 * file record's callbacktype is local. No method here saves either object, so the caller must
 * persist invoice and invoiceFile afterwards.
 */
package kd.imc.sim.common.helper.allele;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.FileUploadUtils;

/**
 * 数电发票文件生成：由发票数据生成 XML（票面数据）、PDF（票面文字）、OFD（含票面数据的版式文件包），上传文件服务器，并回写文件记录及发票的文件地址
 */
public class AllEleInvoiceFileHelper {

    private AllEleInvoiceFileHelper() {
    }

    public static void createXml(DynamicObject invoice, DynamicObject invoiceFile) {
        // The XML is encoded as UTF-8, matching the encoding its own declaration names.
        store(invoice, invoiceFile, "xml", xml(invoice).getBytes(StandardCharsets.UTF_8));
    }

    /** 单页 PDF，每行一项票面信息 */
    public static void createPdf(DynamicObject invoice, DynamicObject invoiceFile) {
        // Text operators: font F1 at size 11, start at x 50 and y 780 from the bottom-left, with
        // 14-point leading so each T* moves down one line.
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 780 Td 14 TL");
        for (String line : lines(invoice)) {
            // Backslashes are escaped first so the backslashes added for the parentheses are not
            // doubled; an unescaped parenthesis would end the PDF string literal early.
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        // Objects are numbered from 1 in array order: catalog 1, pages 2, page 3, content stream
        // 4, font 5. The "n 0 R" references depend on this order, so reordering breaks them.
        // MediaBox 595 by 842 points is A4.
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // The current length is the byte offset of this object's header, because the output is
            // encoded as ISO-8859-1, one byte per char; the cross-reference table needs these
            // offsets.
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the xref keyword, so its offset is taken before anything more is
        // appended.
        int xref = pdf.length();
        // The table has objects.length + 1 entries, 6 here, because entry 0 is the required free
        // head entry.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is exactly 20 bytes: a 10-digit zero-padded offset, generation 00000, n
            // for in use, then a space and a newline; for example, offset 9 becomes 0000000009
            // 00000 n.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // Size matches the xref entry count, and Root names catalog object 1.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        store(invoice, invoiceFile, "pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** OFD 文件包：入口 OFD.xml 指向文档，文档附带票面数据 XML */
    public static void createOfd(DynamicObject invoice, DynamicObject invoiceFile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which writes its central directory; bytes is read
        // only after the block, once the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            // The entry document uses invoiceno as DocID and points DocRoot at Doc_0/Document.xml,
            // the next entry written.
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\" Version=\"1.1\" DocType=\"OFD\">"
                    + "<ofd:DocBody><ofd:DocInfo><ofd:DocID>" + invoice.getString("invoiceno") + "</ofd:DocID></ofd:DocInfo>"
                    + "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Doc_0/Document.xml"));
            // The attachment path is relative to the Doc_0 folder and matches the third entry.
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ofd:Document xmlns:ofd=\"http://www.ofdspec.org/2016\">"
                    + "<ofd:Attachments>Attachs/original_invoice.xml</ofd:Attachments></ofd:Document>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Doc_0/Attachs/original_invoice.xml"));
            zip.write(xml(invoice).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rethrown unchecked so the public methods need not declare IOException.
            throw new UncheckedIOException(e);
        }
        store(invoice, invoiceFile, "ofd", bytes.toByteArray());
    }

    private static String[] lines(DynamicObject invoice) {
        // A null issuetime prints as empty text, while null amounts or tax numbers are
        // concatenated as the word null.
        return new String[] {"Invoice No: " + invoice.getString("invoiceno"),
            "Issue Time: " + (invoice.getDate("issuetime") == null ? "" : DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss")),
            "Seller Tax No: " + invoice.getString("salertaxno"), "Buyer Tax No: " + invoice.getString("buyertaxno"),
            "Amount: " + invoice.getBigDecimal("invoiceamount"), "Tax: " + invoice.getBigDecimal("totaltax"),
            "Total: " + invoice.getBigDecimal("totalamount")};
    }

    private static String xml(DynamicObject invoice) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><EInvoice><Header>");
        for (String field : new String[] {"invoiceno", "invoicetype", "issuetime", "salertaxno", "salername", "buyertaxno", "buyername",
            "invoiceamount", "totaltax", "totalamount", "remark"}) {
            Object value = invoice.get(field);
            // Dates use yyyy-MM-dd HH:mm:ss, null becomes empty, and any other value uses its
            // toString.
            String text = value instanceof java.util.Date ? DateUtils.format((java.util.Date) value, "yyyy-MM-dd HH:mm:ss") : value == null ? "" : value.toString();
            // Field names double as element names, so each header element is named exactly like
            // its invoice field.
            xml.append('<').append(field).append('>').append(escape(text)).append("</").append(field).append('>');
        }
        xml.append("</Header><Items>");
        // Each item gives goodsname (escaped), taxrate, amount and tax; the invoice must carry an
        // items collection.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            xml.append("<Item><goodsname>").append(escape(item.getString("goodsname"))).append("</goodsname><taxrate>").append(item.getString("taxrate"))
                    .append("</taxrate><amount>").append(item.getBigDecimal("amount")).append("</amount><tax>").append(item.getBigDecimal("tax"))
                    .append("</tax></Item>");
        }
        return xml.append("</Items></EInvoice>").toString();
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the & of the inserted entities is not escaped again;
        // null becomes empty text.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** 上传文件，记入文件记录（本地文件地址、状态）；本地回调的同时写到发票上 */
    private static void store(DynamicObject invoice, DynamicObject invoiceFile, String fileType, byte[] content) {
        // Every type uses the same name pattern, so one invoice's xml, pdf and ofd files differ
        // only by extension.
        String fileName = invoice.getString("invoiceno") + "." + fileType;
        String url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("simeinv") + fileName, fileName, new ByteArrayInputStream(content));
        invoiceFile.set("localfileurl", url);
        invoiceFile.set("localfilestatus", "1");
        // For any other callback type, only the file record is updated.
        if ("local".equals(invoiceFile.getString("callbacktype"))) {
            // OFD goes to fileurl and the others to xmlfileurl or pdffileurl; only OFD also sets
            // ofdstatus to 1.
            invoice.set("ofd".equals(fileType) ? "fileurl" : fileType + "fileurl", url);
            if ("ofd".equals(fileType)) {
                invoice.set("ofdstatus", "1");
            }
        }
    }
}
