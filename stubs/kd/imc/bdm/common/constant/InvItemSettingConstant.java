/* Stand-in for the sibling base module (kd.imc.bdm.*): business types of the goods-matching settings. */
package kd.imc.bdm.common.constant;

public class InvItemSettingConstant {
    public enum BusTypeEnum {
        ORIGINAL_BILL_IMPORT("originalbillimport");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
