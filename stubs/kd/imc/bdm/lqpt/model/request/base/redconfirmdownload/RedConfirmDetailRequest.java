/* Stand-in for the sibling base module (kd.imc.bdm.*): the detail of one red confirmation (uuid) of a seller, asked by a tax number. */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

public class RedConfirmDetailRequest {
    private String nsrsbh;
    private String xsfnsrsbh;
    private String uuid;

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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
