package kd.imc.sim.common.helper;

import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 单据公共处理
 */
public class BillHelper {

    private BillHelper() {
    }

    /**
     * 新单据的单据状态：取单据状态设置（设置类型为表名，键为 billstatus_来源），未设置时无需审批
     *
     * @param tableName 单据表名
     * @param source    单据来源
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        String status = ImcConfigUtil.getValue(tableName, "billstatus_" + source);
        return status == null ? BillStatusEnum.NO_APPROVAL_REQUIRED.getCode() : status;
    }
}
