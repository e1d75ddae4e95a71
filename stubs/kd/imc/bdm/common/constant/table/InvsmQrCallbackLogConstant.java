/* Stand-in for the sibling base module (kd.imc.bdm.*): the callback log (invsm_qr_callback_log) and its business types. */
package kd.imc.bdm.common.constant.table;

public class InvsmQrCallbackLogConstant {
    public enum BusTypeEnum {
        M_CLOUDE("mcloud");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
