/* Stand-in for the sibling base module (kd.imc.bdm.*): permission items, with their names. */
package kd.imc.bdm.common.constant;

public enum ImcPermItemEnum {
    ITEM_NEW("新增"), ITEM_DOWNLOAD("下载"), SIM_RED("红冲");

    private final String name;

    ImcPermItemEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
