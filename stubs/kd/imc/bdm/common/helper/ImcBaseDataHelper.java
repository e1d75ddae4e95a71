/* Stand-in for the sibling base module (kd.imc.bdm.*): filters over base data. */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class ImcBaseDataHelper {
    /** The blue-invoice match settings (bdm_match_ori_inv_setting) of the organisation. */
    public static QFilter getBillMatchSettingFilter(Object orgId) {
        return new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
    }
}
