/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the tax platform's interfaces. A request path
 * is "<resource>/<action>"; the platform stand-in keeps each resource under "taxplatform_<resource>".
 */
package kd.imc.bdm.common.constant.allele;

public enum AllEleInterfaceTypeEnum {
    PAGE_QUERY_INVOICE_BODY("invoicebody/pagequery");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
