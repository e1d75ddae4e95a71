/* Stand-in for the sibling base module (kd.imc.bdm.*): a page of the red confirmations of a tax number (nsrsbh). */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

public class RedConfirmDownloadHeadRequest {
    private String nsrsbh;
    private int pageNumber;
    private int pageSize;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
