/* Stand-in for the sibling base module (kd.imc.bdm.*): a page of red confirmations with the total. */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

public class RedConfirmDownloadHeadResponse {
    private List<RedConfirmDownloadHeadItem> list;
    private int pageNumber;
    private int pageSize;
    private int total;

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
