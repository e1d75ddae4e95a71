/* Stand-in for the sibling base module (kd.imc.bdm.*): links between invoicing bills and receivables (bills of systemsource AR_*). */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BotpHelper {
    /** The parameter key of the receivable tip that the invoice dialog shows. */
    public static final String ArFiTip = "arFiTip";
    public static final String redFiTip = "该红字确认单来源于应收单，开票后请到应收系统核对对应的应收单";

    /** Whether the red confirmation came from receivables, so that the user is reminded of them. */
    public static boolean isRedConfirmOrInfoNeedShowArTip(DynamicObject redConfirm) {
        String source = redConfirm.getString("systemsource");
        return source != null && source.startsWith("AR_");
    }
}
