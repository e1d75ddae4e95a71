/* Stand-in for the sibling base module (kd.imc.bdm.*): enterprise settings. */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EnterpriseHelper {
    /** Whether the tax number reaches the tax platform directly: it has a platform number (taxplatform_enterprise jrdwptbh). */
    public static boolean isLqptChannel(String taxNo) {
        return BusinessDataServiceHelper.load("taxplatform_enterprise", "jrdwptbh",
                new QFilter("taxno", "=", taxNo).and("jrdwptbh", "is not null", null).toArray()).length > 0;
    }
}
