/*
 * Three independent address strings with no checks; any of them may stay null, and none is
 * validated as an address.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票文件地址：OFD、PDF、XML
 */
public class AllEleUpdateInvoiceStatusRequestDTO {
    private String ofdUrl;
    private String pdfUrl;
    private String xmlUrl;

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }
}
