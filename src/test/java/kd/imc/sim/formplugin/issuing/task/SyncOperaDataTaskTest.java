/*
 * Runs SyncOperaDataTask over examples/opera.json and reads the sim_original_bill rows it added.
 * With no parameters, only today's folio F1001 becomes an original bill. A bill number together
 * with a date window selects an older folio, while the bill number alone does not.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Host;

class SyncOperaDataTaskTest {
    /**
     * Builds the varargs for Host.run: mode, task class, data file, then each key=value parameter
     * as given. When the run adds no sim_original_bill rows it returns an empty array instead of
     * null, so size checks can expect zero.
     */
    private static JSONArray newBills(String... params) throws Exception {
        String[] args = new String[params.length + 3];
        args[0] = "task";
        args[1] = SyncOperaDataTask.class.getName();
        args[2] = "examples/opera.json";
        System.arraycopy(params, 0, args, 3, params.length);
        JSONArray bills = Host.run(args).getJSONObject("records").getJSONArray("sim_original_bill");
        return bills == null ? new JSONArray() : bills;
    }

    @Test
    void todaysFoliosOfOperaSourcesBecomeOriginalBillsOnce() throws Exception {
        JSONArray bills = newBills();
        assertEquals(1, bills.size());
        assertEquals("F1001", bills.getJSONObject(0).getString("billno"));
        assertEquals("530.00", bills.getJSONObject(0).getString("totalamount"));
    }

    @Test
    void aBillNumberAndDateWindowPickOneFolio() throws Exception {
        JSONArray bills = newBills("billNo=F0901", "startDate=2026-01-01", "endDate=2026-01-31");
        assertEquals(1, bills.size());
        assertEquals("王五", bills.getJSONObject(0).getString("buyername"));
        // Without startDate and endDate the same bill number yields nothing, so the January window
        // in the first call is what admits F0901.
        assertEquals(0, newBills("billNo=F0901").size());
    }
}
