/* Stand-in for the sibling base module (kd.imc.bdm.*): an enterprise's access to the tax platform. */
package kd.imc.bdm.lqpt.model;

public class LqEpConfig {
    private String jrdwptbh;

    public String getJrdwptbh() {
        return jrdwptbh;
    }

    public void setJrdwptbh(String jrdwptbh) {
        this.jrdwptbh = jrdwptbh;
    }
}
