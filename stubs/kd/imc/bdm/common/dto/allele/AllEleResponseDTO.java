/* Stand-in for the sibling base module (kd.imc.bdm.*): the tax platform's answer to one request. */
package kd.imc.bdm.common.dto.allele;

public class AllEleResponseDTO<T> {
    private final boolean success;
    private final String description;
    private final T data;

    public AllEleResponseDTO(boolean success, String description, T data) {
        this.success = success;
        this.description = description;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }
}
