/*
 * Validates summary records by month: a record passes only when its summarymonth falls in the
 * calendar month before today and today's day of month is below 13. Both confirm and cancel
 * operations register it after their own status checks.
 */
package kd.imc.sim.formplugin.lqpt.op;

import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 汇总操作校验
 * 仅能操作上个月的汇总数据，并且仅限本月13号前操作。
 */
public class SimLqptSummaryValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Day of month and the month boundaries both come from the server's current date.
        int dayOfMonth = LocalDate.now().getDayOfMonth();
        Date today = new Date();
        // 当月第一天
        Date firstDay = DateUtils.getFirstDateOfMonth(today);
        // 上一个月的第一天
        Date preMonth = DateUtils.addMonth(firstDay, -1);
        // Window check: with today on the 5th, the window runs from the first day of the previous
        // month (inclusive) to the first day of this month (exclusive), so a date mid previous
        // month passes.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject summary = dataEntity.getDataEntity();
            Date summaryMonth = summary.getDate("summarymonth");
            // 仅能操作上个月的记录
            if (summaryMonth.compareTo(firstDay) < 0 && summaryMonth.compareTo(preMonth) >= 0) {
                // 仅本月13号前操作
                if (dayOfMonth >= 13) {
                    // Because the check is >= 13, the 13th itself is already rejected; only days 1
                    // to 12 are allowed.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已过每月13日汇总截止期，系统已自动汇总上传，请点击历史汇总查询按钮。", "SimLqptSummaryValidator_1", "imc-sim-formplugin"));
                }
            } else {
                // Any date outside the window, before or after, fails here; a null summarymonth
                // would fail earlier, at compareTo.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("仅能操作上个月的汇总数据。", "SimLqptSummaryValidator_0", "imc-sim-formplugin"));
            }
        }
    }
}
