/* Stand-in for the sibling base module (kd.imc.bdm.*): tax-number lookups over enterprise data. */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxUtils {
    /** The organisation of the enterprise (bdm_enterprise_baseinfo) whose number is the tax number. */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "org",
                new QFilter("number", "=", taxNo).toArray());
        return enterprise == null ? null : enterprise.getDynamicObject("org");
    }
}
