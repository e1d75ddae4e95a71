/*
 * Exercises the summary_confirm and summary_cancel operations of sim_lqpt_summary. The first test
 * goes through Host's op runner on a temp data file, so the operation's validators report status,
 * month and deadline errors per row. The second test calls the two operation classes'
 * beginOperationTransaction directly on rows loaded from the shared Store. It then checks the
 * summary rows and the taxplatform_summary record they update. A confirm must come before the
 * cancel in that test, because the cancel expects the status the confirm set.
 */
package kd.imc.sim.formplugin.lqpt.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SimLqptSummaryOpTest {
    /**
     * Minimal fixture for the given summaries: enterprise base info 10 with tax number TAX1,
     * enterprise info 11 pointing at 10, and a taxplatform_enterprise row for TAX1.
     */
    private static String data(String summaries) {
        return "{\"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"TAX1\"}],"
                + "\"bdm_enterprise_info\": [{\"id\": 11, \"epinfo\": 10, \"zgswskfjdm\": \"131\"}],"
                + "\"taxplatform_enterprise\": [{\"id\": 12, \"taxno\": \"TAX1\", \"jrdwptbh\": \"PT1\"}],"
                + "\"sim_lqpt_summary\": [" + summaries + "]}";
    }

    @Test
    void confirmFromTheListChecksStatusMonthAndDeadline(@TempDir Path dir) throws Exception {
        // First day of the previous month, computed from today, so that "last month" stays correct
        // whenever the test runs.
        LocalDate lastMonth = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        Path file = dir.resolve("data.json");
        // Row 1 is last month and still unconfirmed (status "0"), row 2 is last month but already
        // confirmed ("1"), and row 3 is two months back.
        Files.writeString(file, data("{\"id\": 1, \"epinfo\": 10, \"summarymonth\": \"" + lastMonth + "\", \"summarystatus\": \"0\"},"
                + "{\"id\": 2, \"epinfo\": 10, \"summarymonth\": \"" + lastMonth + "\", \"summarystatus\": \"1\"},"
                + "{\"id\": 3, \"epinfo\": 10, \"summarymonth\": \"" + lastMonth.minusMonths(1) + "\", \"summarystatus\": \"0\"}"));

        JSONObject result = (JSONObject) JSONObject.toJSON(
                Host.run("op", "sim_lqpt_summary", "summary_confirm", file.toString(), "1,2,3").get("result"));

        String errors = result.getJSONArray("errors").toJSONString();
        // Error entries are prefixed with the row id: row 2 is rejected as already confirmed, and
        // row 3 because only last month's summary may be handled.
        assertTrue(errors.contains("2: 已确认的无需再次汇总确认"));
        assertTrue(errors.contains("3: 仅能操作上个月的汇总数据。"));
        // The outcome for row 1 depends on the day the test runs. From the 13th on it fails with
        // the monthly-deadline error and nothing succeeds. Before the 13th it succeeds and its
        // stored status becomes "1".
        if (LocalDate.now().getDayOfMonth() >= 13) {
            assertTrue(errors.contains("1: 已过每月13日汇总截止期"));
            assertEquals(0, result.getJSONArray("successPkIds").size());
        } else {
            assertEquals("[1]", result.getJSONArray("successPkIds").toJSONString());
            assertEquals("1", Store.records("sim_lqpt_summary").get(0).getString("summarystatus"));
        }
    }

    @Test
    void confirmThenCancelWithThePlatformAndRecordItsRefusal() {
        // Store is shared state, so it is cleared before loading, to keep rows from other tests
        // out of the load below.
        Store.clear();
        // Row 1 is in status "-1" with an old summaryresult. Row 2 refers to enterprise 99 by
        // object, and 99 is only added to the store afterwards, with tax number TAX9 and no
        // platform enterprise row.
        Store.load(data("{\"id\": 1, \"epinfo\": 10, \"summarymonth\": \"2026-11-01\", \"summarystatus\": \"-1\", \"summaryresult\": \"old\"},"
                + "{\"id\": 2, \"epinfo\": {\"id\": 99}, \"summarymonth\": \"2026-11-01\", \"summarystatus\": \"0\"}"));
        DynamicObject[] summaries = BusinessDataServiceHelper.load("sim_lqpt_summary", null, null);
        DynamicObject other = new DynamicObject("bdm_enterprise_baseinfo");
        other.set("id", 99);
        other.set("number", "TAX9");
        Store.records("bdm_enterprise_baseinfo").add(other);

        // Calling the transaction step directly skips the op runner's validators, so both rows are
        // sent whatever their status.
        new SimLqptSummaryConfirmOp().beginOperationTransaction(new BeginOperationTransactionArgs(summaries));
        DynamicObject confirmed = Store.records("sim_lqpt_summary").get(0);
        DynamicObject refused = Store.records("sim_lqpt_summary").get(1);
        assertEquals("1", confirmed.getString("summarystatus"));
        // A successful confirm clears the earlier summaryresult text and leaves an empty string.
        assertEquals("", confirmed.getString("summaryresult"));
        assertEquals("-1", refused.getString("summarystatus"));
        // The refused row keeps status "-1" and records a message that names its tax number TAX9.
        assertTrue(refused.getString("summaryresult").contains("TAX9"));
        assertEquals("confirmed", Store.records("taxplatform_summary").get(0).getString("status"));

        // The summaries are loaded again for the cancel. The later asserts still read the
        // confirmed and refused objects taken before it, so they rely on Store handing back those
        // same objects.
        new SimLqptSummaryCancelOp().beginOperationTransaction(new BeginOperationTransactionArgs(
                BusinessDataServiceHelper.load("sim_lqpt_summary", null, null)));
        // Cancel moves the confirmed row to "2" and leaves the refused row at "-1"; the platform
        // record changes from confirmed to cancelled.
        assertEquals("2", confirmed.getString("summarystatus"));
        assertEquals("-1", refused.getString("summarystatus"));
        assertEquals("cancelled", Store.records("taxplatform_summary").get(0).getString("status"));
    }
}
