/* Stand-in for the sibling base module (kd.imc.bdm.*): a request to confirm (ywlx "0") or cancel ("1") a month's summary. */
package kd.imc.bdm.lqpt.model.request.base.summary;

public class SummaryConfirmOrCancelRequest {
    private String nsrsbh;
    private String xsfnsrsbh;
    private String ptbh;
    private String xsfsjswjgdm;
    private String yf;
    private String ywlx;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getPtbh() {
        return ptbh;
    }

    public void setPtbh(String ptbh) {
        this.ptbh = ptbh;
    }

    public String getXsfsjswjgdm() {
        return xsfsjswjgdm;
    }

    public void setXsfsjswjgdm(String xsfsjswjgdm) {
        this.xsfsjswjgdm = xsfsjswjgdm;
    }

    public String getYf() {
        return yf;
    }

    public void setYf(String yf) {
        this.yf = yf;
    }

    public String getYwlx() {
        return ywlx;
    }

    public void setYwlx(String ywlx) {
        this.ywlx = ywlx;
    }
}
