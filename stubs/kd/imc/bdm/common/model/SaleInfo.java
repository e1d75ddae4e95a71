/* Stand-in for the sibling base module (kd.imc.bdm.*): the seller (an organisation's enterprise): its tax number. */
package kd.imc.bdm.common.model;

public class SaleInfo {
    private final String saleTaxNo;

    public SaleInfo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }
}
