/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): a red confirmation applied for on the tax
 * platform: the asking tax number, seller and buyer, who enters it (lrfsf 0 seller, 1 buyer), the
 * blue invoice number, the red amount, tax and reason.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;

public class RedConfirmBillApplyRequest {
    private String nsrsbh;
    private String xsfnsrsbh;
    private String gmfnsrsbh;
    private String lrfsf;
    private String lzfphm;
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    private String chyydm;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getChyydm() {
        return chyydm;
    }

    public void setChyydm(String chyydm) {
        this.chyydm = chyydm;
    }
}
