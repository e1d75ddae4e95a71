/*
 * Drives IssueVatInvoiceServiceImpl with the issue-tasks example data and a message that lists
 * order numbers. It then reads back the stored sim_vatinvoice records and the records the run
 * produced. The first test uses the example message. The second writes inline order arrays through
 * consume, which overwrites message.json in the temp dir on each call.
 */
package kd.imc.sim.mq.consumer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

class IssueVatInvoiceServiceImplTest {
    private static JSONObject consume(Path dir, String orders) throws Exception {
        Path message = dir.resolve("message.json");
        Files.writeString(message, orders);
        return Host.run("mq", IssueVatInvoiceServiceImpl.class.getName(), "examples/issue-tasks.json", message.toString());
    }

    @Test
    void queuedOrdersAreIssuedAndARefusalIsKeptOnTheInvoice() throws Exception {
        JSONObject out = Host.run("mq", IssueVatInvoiceServiceImpl.class.getName(), "examples/issue-tasks.json", "examples/issue-message.json");

        assertEquals("acked", out.getString("message"));
        // The message is still acked although invoice 7 was refused: invoice 6 ends issued with
        // status "0", and 7 keeps status "1" with the refusal text in result.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(6, "sim_vatinvoice").getString("issuestatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(7, "sim_vatinvoice").getString("issuestatus"));
        assertEquals("红字确认单HZ404未确认，不能开具红字发票", BusinessDataServiceHelper.loadSingle(7, "sim_vatinvoice").getString("result"));
    }

    @Test
    void aPaperFailureStopsTheRestOfTheBatchAndEmptyOrDoneBatchesAreDropped(@TempDir Path dir) throws Exception {
        JSONObject records = consume(dir, "[\"ORD008\",\"ORD009\"]").getJSONObject("records");
        // ORD008 fails with its own reason. ORD009, which comes after it, gets that reason behind
        // a batch prefix, is queued in sim_fail_auto_issue and produces an INVOICE.OPEN callback.
        assertEquals("未指定开票设备", BusinessDataServiceHelper.loadSingle(8, "sim_vatinvoice").getString("result"));
        assertEquals("批量开票前置存在开票失败: 未指定开票设备", BusinessDataServiceHelper.loadSingle(9, "sim_vatinvoice").getString("result"));
        assertEquals("ORD009", records.getJSONArray("sim_fail_auto_issue").getJSONObject(0).getString("orderno"));
        assertEquals("INVOICE.OPEN", records.getJSONArray("outbox_callback").getJSONObject(0).getString("interfacecode"));

        // An empty order list and an order with no invoice are both discarded rather than acked.
        assertEquals("discarded", consume(dir, "[]").getString("message"));
        assertEquals("discarded", consume(dir, "[\"ORD404\"]").getString("message"));

        // with retries on, a missing invoice is still discarded once the three retries are spent
        Path data = dir.resolve("issue-tasks.json");
        // A config row of type SimConsumer with key recursionQuery and value "1" is placed first
        // in bdm_config of a copy of the example data.
        Files.writeString(data, Files.readString(Path.of("examples/issue-tasks.json")).replace("\"bdm_config\": [",
                "\"bdm_config\": [{\"id\": 52, \"type\": \"SimConsumer\", \"key\": \"recursionQuery\", \"value\": \"1\"},"));
        Files.writeString(dir.resolve("message.json"), "[\"ORD404\"]");
        // The cache entry SimConsumer1 is preset to "3", which the comment above treats as the
        // retries being used up, so the run must discard the message rather than retry it.
        CacheHelper.put("SimConsumer1", "3");
        assertEquals("discarded", Host.run("mq", IssueVatInvoiceServiceImpl.class.getName(), data.toString(), dir.resolve("message.json").toString())
                .getString("message"));
    }
}
