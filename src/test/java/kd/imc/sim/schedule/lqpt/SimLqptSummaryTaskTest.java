/*
 * Runs SimLqptSummaryTask on the lqpt summary example, then checks the single summary it creates
 * and the summaries left in the store.
 */
package kd.imc.sim.schedule.lqpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

class SimLqptSummaryTaskTest {
    @Test
    void replacesUnconfirmedSummaryOfTheConfiguredMonth() throws Exception {
        JSONObject out = Host.run("task", SimLqptSummaryTask.class.getName(), "examples/lqpt-summary-task.json");

        // enterprise 20 has a confirmed summary and 30 another channel: only 10 is summed, from
        // source-13 invoices of 1-14 December, and its unconfirmed summary 7 is replaced
        JSONArray created = out.getJSONObject("records").getJSONArray("sim_lqpt_summary");
        assertEquals(1, created.size());
        JSONObject summary = created.getJSONObject(0);
        assertEquals(10, summary.getIntValue("epinfo"));
        assertEquals(100, summary.getIntValue("org"));
        assertEquals("2026-12-01 00:00:00", summary.getString("summarymonth"));
        assertEquals(1, summary.getIntValue("bluenum"));
        // BigDecimal.equals also compares scale, so the task must give amounts with two decimals;
        // 13.0 would not equal 13.00.
        assertEquals(new BigDecimal("100.01"), summary.getBigDecimal("blueamount"));
        assertEquals(new BigDecimal("13.00"), summary.getBigDecimal("bluetax"));
        assertEquals(1, summary.getIntValue("rednum"));
        assertEquals(new BigDecimal("-40.00"), summary.getBigDecimal("redamount"));
        assertEquals("0", summary.getString("summarystatus"));
        // Two summaries remain. Summary 8 must keep status "1" and the other "0". The id is
        // compared through getString, so the stored id type does not matter.
        assertEquals(2, Store.records("sim_lqpt_summary").size());
        for (DynamicObject kept : Store.records("sim_lqpt_summary")) {
            assertEquals("8".equals(kept.getString("id")) ? "1" : "0", kept.getString("summarystatus"));
        }
    }
}
