/* Stand-in for the sibling base module (kd.imc.bdm.*): one column of an import template's JSON description. */
package kd.imc.bdm.common.model;

public class FileField {
    private String fieldOrder;
    private String fieldName;
    private Boolean needReplaceName;

    public String getFieldOrder() {
        return fieldOrder;
    }

    public void setFieldOrder(String fieldOrder) {
        this.fieldOrder = fieldOrder;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Boolean getNeedReplaceName() {
        return needReplaceName;
    }

    public void setNeedReplaceName(Boolean needReplaceName) {
        this.needReplaceName = needReplaceName;
    }
}
