/* Stand-in for the sibling base module (kd.imc.bdm.*): one red confirmation in a page: seller, uuid and number. */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

public class RedConfirmDownloadHeadItem {
    private String xsfnsrsbh;
    private String xsfmc;
    private String uuid;
    private String hzfpxxqrdbh;

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }
}
