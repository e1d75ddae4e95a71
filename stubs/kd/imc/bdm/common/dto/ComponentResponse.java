/* Stand-in for the sibling base module (kd.imc.bdm.*): the answer of an issuing component: success, description and data. */
package kd.imc.bdm.common.dto;

public class ComponentResponse<T> {
    private final boolean sucess;
    private final String description;
    private final T data;

    public ComponentResponse(boolean sucess, String description, T data) {
        this.sucess = sucess;
        this.description = description;
        this.data = data;
    }

    public boolean isSucess() {
        return sucess;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }
}
