/* Stand-in for the sibling base module (kd.imc.bdm.*): one page of a tax-platform list answer. */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

public class AllEleResponseListDTO<T> {
    private final int totalElement;
    private final List<T> data;

    public AllEleResponseListDTO(int totalElement, List<T> data) {
        this.totalElement = totalElement;
        this.data = data;
    }

    public int getTotalElement() {
        return totalElement;
    }

    public List<T> getData() {
        return data;
    }
}
