/* The request of a paged invoice-body query on the tax platform, for one seller tax number. */
package kd.imc.sim.common.dto.allele;

public class AllEleQueryInvoiceBodyDTO {
    /**
     * The only business filter the request carries.
     */
    private String sellerTaxNo;
    /**
     * With JavaBean naming, getRequest_path maps to a property literally called request_path.
     */
    private String request_path;
    /**
     * pageSize and page are primitive ints, so a request built without setting them carries 0
     * rather than leaving them out.
     */
    private int pageSize;
    private int page;

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
