/* Stand-in for the sibling base module (kd.imc.bdm.*): one page of a tax-platform list answer. */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

public class AllEleResponseListDTO<T> extends AllEleResponseDTO<List<T>> {
    private int totalElement;
    private int pageNo;
    private int pageSize;

    public AllEleResponseListDTO() {
    }

    public AllEleResponseListDTO(int totalElement, List<T> data) {
        super(kd.imc.bdm.common.message.constant.ErrorType.SUCCESS.getCode(), "");
        this.totalElement = totalElement;
        setData(data);
    }

    public int getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(int totalElement) {
        this.totalElement = totalElement;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
