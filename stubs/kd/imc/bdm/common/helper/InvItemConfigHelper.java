/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the goods-matching settings of an
 * organisation, one bdm_invitem_config record per org whose properties are keyed by business type.
 */
package kd.imc.bdm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvItemConfigHelper {
    public static Map<String, Object> getInvItemConfig(long orgId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("bdm_invitem_config", "", new QFilter[]{new QFilter("org", "=", orgId)});
        return config == null ? null : config.getValues();
    }
}
