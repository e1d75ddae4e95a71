/* Stand-in for the sibling base module (kd.imc.bdm.*): the seller (an organisation's enterprise): tax number and name. */
package kd.imc.bdm.common.model;

public class SaleInfo {
    private final String saleTaxNo;
    private final String saleName;

    public SaleInfo(String saleTaxNo, String saleName) {
        this.saleTaxNo = saleTaxNo;
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }
}
