/*
 * Loads the front-end system configurations that match a filter and returns them as a collection
 * of sim_bc_system_cfg objects.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据中心：前端系统（数据源）配置及其开票组织
 */
public class BillCenterOrgMappingService {

    /**
     * 符合条件的前端系统配置（sim_bc_system_cfg：name、dburl、dbuser、dbpassword、org）
     */
    public DynamicObjectCollection loadSystemCfgDataByCondition(QFilter filter) {
        // The filter must not be null, since toArray is called on it; no match gives an empty
        // collection.
        DynamicObjectCollection configs = new DynamicObjectCollection("sim_bc_system_cfg");
        for (DynamicObject config : BusinessDataServiceHelper.load("sim_bc_system_cfg", null, filter.toArray())) {
            configs.add(config);
        }
        return configs;
    }
}
