/* Stand-in for the sibling base module (kd.imc.bdm.*): the tax platform's answer to one request; success is ErrorType.SUCCESS's code. */
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

public class AllEleResponseDTO<T> {
    private String errcode;
    private String description;
    private T data;

    public AllEleResponseDTO() {
    }

    public AllEleResponseDTO(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
