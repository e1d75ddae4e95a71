/*
 * Gives a new bill its starting status from configuration, and supports drilling from a list to
 * match bills. nextQuery goes downstream through sim_matchbill_relation, from source id to target
 * id. trackup goes upstream through sim_match_inv_relation, from target id and entity to source
 * id. Both pass the loaded relation rows to openMatchBills, which either shows a tip or opens the
 * sim_match_bill list filtered on the collected ids, using the operation name as the callback id.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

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
        // The key joins a fixed prefix to the source; for example, source 2 reads key billstatus_2
        // under the setting type named by tableName. A null value falls back to the no-approval
        // code.
        String status = ImcConfigUtil.getValue(tableName, "billstatus_" + source);
        return status == null ? BillStatusEnum.NO_APPROVAL_REQUIRED.getCode() : status;
    }

    /**
     * 下查：以列表打开所选原始单据匹配生成的匹配单，没有时提示
     *
     * @param plugin 列表插件
     * @param pks    原始单据id
     */
    public static void nextQuery(AbstractFormPlugin plugin, Object[] pks) {
        // Only tbillid is loaded, because it is the only value read from each relation row.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation", "tbillid", new QFilter("sbillid", "in", pks).toArray());
        openMatchBills(plugin, relations, "tbillid", ResManager.loadKDString("所选单据没有下游单据。", "BillHelper_0", "imc-sim-common"), "nextQuery");
    }

    /**
     * 上查：以列表打开所选单据由之生成的匹配单（经匹配单与发票、红字确认单的关系），没有时提示
     *
     * @param plugin 列表插件
     * @param entity 单据（关系表中的目标单据）
     * @param pks    单据id
     */
    public static void trackup(AbstractFormPlugin plugin, String entity, Object[] pks) {
        // The tentity condition stops relation rows of other target types that share an id from
        // matching.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_match_inv_relation", "sbillid",
                new QFilter("tbillid", "in", pks).and("tentity", "=", entity).toArray());
        openMatchBills(plugin, relations, "sbillid", ResManager.loadKDString("所选单据没有上游单据。", "BillHelper_1", "imc-sim-common"), "trackup");
    }

    /** 以列表打开关系行的 idField 所指的匹配单；没有关系行时提示 noneTip */
    private static void openMatchBills(AbstractFormPlugin plugin, DynamicObject[] relations, String idField, String noneTip, String callBackId) {
        // Selected ids with no relation rows end in a tip instead of an empty list page.
        if (relations.length == 0) {
            plugin.getView().showTipNotification(noneTip);
            return;
        }
        // distinct drops repeated ids when several selected bills lead to the same match bill; the
        // filter is on the match bill's own id.
        ViewUtil.openListPage(plugin, new QFilter("id", "in", Arrays.stream(relations).map(relation -> relation.get(idField)).distinct().toArray()),
                "sim_match_bill", callBackId);
    }
}
