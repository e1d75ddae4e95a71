/*
 * Runs SyncTGInvoiceTask, FailAutoIssueTask and CallbackMcloudTask through Host.run on the
 * issue-tasks example. It checks both the stored records and the records each run reports. Tests
 * that depend on dates go through data, which writes a dated copy into the test's own temp dir.
 * The mobile cloud callback test reads the example unchanged.
 */
package kd.imc.sim.schedule.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;
import kd.imc.sim.formplugin.openapi.callback.CallbackMcloudTask;

class IssueTasksTest {
    /** The example with its recent dates moved to yesterday, so that they stay within the tasks' seven days. */
    static String data(Path dir) throws Exception {
        Path file = dir.resolve("issue-tasks.json");
        // String.replace changes every occurrence of the fixed date as plain text, including any
        // occurrence outside a date field.
        Files.writeString(file, Files.readString(Path.of("examples/issue-tasks.json")).replace("2026-12-24", LocalDate.now().minusDays(1).toString()));
        return file.toString();
    }

    @Test
    void asyncIssuingTaskTakesTheIssuedResultAndCountsTheOpenOne(@TempDir Path dir) throws Exception {
        JSONObject records = Host.run("task", SyncTGInvoiceTask.class.getName(), data(dir)).getJSONObject("records");

        // Invoice 1 takes the issued result's invoice number and status "0". Async record 11 is
        // deleted, while record 12 stays and ends with querycount 3.
        assertEquals("26312000000000000501", BusinessDataServiceHelper.loadSingle(1, "sim_vatinvoice").getString("invoiceno"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(1, "sim_vatinvoice").getString("issuestatus"));
        assertEquals("[\"sim_async_issue_invoice#11\"]", records.getString("deleted"));
        assertEquals(3, BusinessDataServiceHelper.loadSingle(12, "sim_async_issue_invoice").getInt("querycount"));
    }

    @Test
    void failedAutoIssuesOfTheWeekGoBackToTheQueueByOrganisationAndType(@TempDir Path dir) throws Exception {
        JSONObject records = Host.run("task", FailAutoIssueTask.class.getName(), data(dir)).getJSONObject("records");

        // All three queued messages are acked. Invoice 4 ends with status "0", invoices 2 and 3
        // end with "3", and fail record 32 is deleted.
        assertEquals("[\"acked\",\"acked\",\"acked\"]", JSONObject.toJSONString(records.getJSONArray("mq_message").stream()
                .map(message -> ((JSONObject) message).getString("settled")).toArray()));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(4, "sim_vatinvoice").getString("issuestatus"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(3, "sim_vatinvoice").getString("issuestatus"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(2, "sim_vatinvoice").getString("issuestatus"));
        assertTrue(records.getString("deleted").contains("sim_fail_auto_issue#32"));
    }

    @Test
    void failedAutoIssueLeavesAnInvoiceIssuedSinceItsFailureAlone(@TempDir Path dir) throws Exception {
        Path issued = dir.resolve("issued.json");
        // The replace needs the example's exact text for invoice 4. If that text differs, nothing
        // changes and the test runs on the unedited data.
        Files.writeString(issued, Files.readString(Path.of(data(dir))).replace("\"id\": 4, \"orderno\": \"ORD004\", \"billno\": \"B004\", \"issuestatus\": \"1\"",
                "\"id\": 4, \"orderno\": \"ORD004\", \"billno\": \"B004\", \"issuestatus\": \"0\""));
        JSONObject records = Host.run("task", FailAutoIssueTask.class.getName(), issued.toString()).getJSONObject("records");

        // With invoice 4 already issued, one message fewer is queued and invoice 4 is left out of
        // the changed invoices.
        assertEquals(2, records.getJSONArray("mq_message").size());
        assertTrue(records.getJSONArray("sim_vatinvoice").stream().noneMatch(invoice -> ((JSONObject) invoice).getIntValue("id") == 4));
    }

    @Test
    void mobileCloudCallbacksAreRetriedForExistingInvoicesAndCountedForMissingOnes() throws Exception {
        // Exactly one outbox_mcloud call is made. Log 41 ends with callback_code "0000", while
        // logs 42 and 43 end with retry_times 4 and 11.
        JSONObject records = Host.run("task", CallbackMcloudTask.class.getName(), "examples/issue-tasks.json").getJSONObject("records");

        assertEquals(1, records.getJSONArray("outbox_mcloud").size());
        assertEquals("0000", BusinessDataServiceHelper.loadSingle(41, "invsm_qr_callback_log").getString("callback_code"));
        assertEquals(4, BusinessDataServiceHelper.loadSingle(42, "invsm_qr_callback_log").getInt("retry_times"));
        assertEquals(11, BusinessDataServiceHelper.loadSingle(43, "invsm_qr_callback_log").getInt("retry_times"));
    }
}
