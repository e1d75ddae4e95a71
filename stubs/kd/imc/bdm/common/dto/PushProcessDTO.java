/* Stand-in for the sibling base module (kd.imc.bdm.*): what went wrong in a push: invoice numbers without a file link, or whose file failed to download, by file type. */
package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.List;

public class PushProcessDTO {
    private final List<Object> noOfdPathPks = new ArrayList<>();
    private final List<Object> noPdfPathPks = new ArrayList<>();
    private final List<Object> noXmlPathPks = new ArrayList<>();
    private final List<Object> ofdDownloadErrorPks = new ArrayList<>();
    private final List<Object> pdfDownloadErrorPks = new ArrayList<>();
    private final List<Object> xmlDownloadErrorPks = new ArrayList<>();

    public void addNoUrlInvoiceNo(String fileType, Object invoiceNo) {
        ("xml".equals(fileType) ? noXmlPathPks : "pdf".equals(fileType) ? noPdfPathPks : noOfdPathPks).add(invoiceNo);
    }

    public void addDownloadErrorInvoiceNo(String fileType, Object invoiceNo) {
        ("xml".equals(fileType) ? xmlDownloadErrorPks : "pdf".equals(fileType) ? pdfDownloadErrorPks : ofdDownloadErrorPks).add(invoiceNo);
    }

    public int getErrorCount() {
        return noOfdPathPks.size() + noPdfPathPks.size() + noXmlPathPks.size() + ofdDownloadErrorPks.size() + pdfDownloadErrorPks.size()
                + xmlDownloadErrorPks.size();
    }

    public List<Object> getNoOfdPathPks() {
        return noOfdPathPks;
    }

    public List<Object> getNoPdfPathPks() {
        return noPdfPathPks;
    }

    public List<Object> getNoXmlPathPks() {
        return noXmlPathPks;
    }

    public List<Object> getOfdDownloadErrorPks() {
        return ofdDownloadErrorPks;
    }

    public List<Object> getPdfDownloadErrorPks() {
        return pdfDownloadErrorPks;
    }

    public List<Object> getXmlDownloadErrorPks() {
        return xmlDownloadErrorPks;
    }
}
