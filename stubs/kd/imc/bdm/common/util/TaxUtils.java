/* Stand-in for the sibling base module (kd.imc.bdm.*): tax-number lookups over enterprise data. */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

public class TaxUtils {
    /** The organisation of the enterprise (bdm_enterprise_baseinfo) whose number is the tax number. */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "org",
                new QFilter("number", "=", taxNo).toArray());
        return enterprise == null ? null : enterprise.getDynamicObject("org");
    }

    /** The seller of the organisation: its enterprise's tax number (number) and name; throws when it has none. */
    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,name",
                new QFilter("org", "=", orgId).toArray());
        if (enterprise == null) {
            throw new KDBizException("组织" + orgId + "未维护企业税号");
        }
        return new SaleInfo(enterprise.getString("number"));
    }
}
