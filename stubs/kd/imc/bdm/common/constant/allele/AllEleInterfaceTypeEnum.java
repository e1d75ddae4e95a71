/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the tax platform's interfaces. A request path
 * is "<resource>/<action>"; the platform stand-in keeps each resource under "taxplatform_<resource>".
 */
package kd.imc.bdm.common.constant.allele;

public enum AllEleInterfaceTypeEnum {
    PAGE_QUERY_INVOICE_BODY("invoicebody/pagequery"),
    RED_CONFIRM_BILL_APPLY("redconfirm/apply"),
    RED_CONFIRM_BILL_UPDATE("redconfirm/update"),
    RED_CONFIRM_BILL_REVOKE("redconfirm/revoke"),
    RED_CONFIRM_BILL_QUERY("redconfirm/query"),
    RED_CONFIRM_BILL_DETAIL_QUERY("redconfirm/detail"),
    ISSUE_INVOICE("invoice/issue"),
    QUERY_INVOICE_BY_ORDERNO("invoice/querybyorderno");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
