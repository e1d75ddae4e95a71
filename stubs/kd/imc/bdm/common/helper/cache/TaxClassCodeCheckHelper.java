/* Stand-in for the sibling base module (kd.imc.bdm.*): tax classification codes, read from bdm_taxclass_code records (number). */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxClassCodeCheckHelper {
    /** The id of the tax classification code record with the goods code as number, or null. */
    public static Object geTaxCode(String goodsCode) {
        DynamicObject code = BusinessDataServiceHelper.loadSingle("bdm_taxclass_code", "id", new QFilter("number", "=", goodsCode).toArray());
        return code == null ? null : code.getPkValue();
    }
}
