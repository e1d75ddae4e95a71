/* Stand-in for the sibling base module (kd.imc.bdm.*): the platform's red confirmation for an application: uuid, number and status. */
package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

public class RedConfirmBillApplyResponse {
    private final String uuid;
    private final String hzfpxxqrdbh;
    private final String hzqrxxztDm;

    public RedConfirmBillApplyResponse(String uuid, String hzfpxxqrdbh, String hzqrxxztDm) {
        this.uuid = uuid;
        this.hzfpxxqrdbh = hzfpxxqrdbh;
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getUuid() {
        return uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }
}
