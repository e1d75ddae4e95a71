/* Stand-in for the sibling base module (kd.imc.bdm.*): confirm (qrlx Y), refuse (N) or revoke (C) a red confirmation by its uuid. */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

public class RedConfirmBillConfirmRequest {
    private String uuid;
    private String qrlx;
    private String xsfnsrsbh;
    private String hzqrdbh;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getQrlx() {
        return qrlx;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }
}
