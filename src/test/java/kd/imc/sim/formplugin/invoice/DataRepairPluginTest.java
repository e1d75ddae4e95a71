/*
 * Drives the sim_data_repair form on the data-repair example data, with one test for each business
 * type from "0" to "5". Each run sets the type and the fields the test needs, then clicks OK. The
 * checks cover the notifications and exceptions shown, the repair records written or deleted, the
 * queued messages and the updated invoices.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataRepairPluginTest {
    private static JSONObject repair(String type, String... events) throws Exception {
        // Five fixed slots surround the events: mode, form, data file and type at the front, and
        // the OK click at the end. For example, two events give 7 arguments, with the events at
        // indexes 4 and 5 and the click at index 6.
        String[] args = new String[events.length + 5];
        args[0] = "form";
        args[1] = "sim_data_repair";
        args[2] = "examples/data-repair.json";
        args[3] = "set:businesstype=" + type;
        System.arraycopy(events, 0, args, 4, events.length);
        args[args.length - 1] = "click:btnok";
        return Host.run(args);
    }

    private static String notifications(JSONObject out) {
        return out.getJSONObject("view").getString("notifications");
    }

    @Test
    void singleInvoiceRepairsAskTheTaxControlCloudAndKeepARecord() throws Exception {
        // The type "0" repair of invoice 04000001 succeeds. It writes a repair record for ORD901
        // and deletes the older record 41.
        JSONObject out = repair("0", "set:invoicecode=031001900411", "set:invoiceno=04000001");
        assertEquals("[success: 数据修复成功，请稍后查看发票文件的生成情况]", notifications(out));
        assertEquals("ORD901", out.getJSONObject("records").getJSONArray("sim_repair_invoice").getJSONObject(0).getString("orderno"));
        assertEquals("[\"sim_repair_invoice#41\"]", out.getJSONObject("records").getString("deleted"));

        // Invoice 04000002 is refused for type "0" because of how it was issued. Under type "1" it
        // fails because the cloud has no order ORD902.
        assertEquals("[error: 数据修复失败：税控盘或则金税盘开具的发票才可以进行此类型的修复]",
                notifications(repair("0", "set:invoicecode=031001900411", "set:invoiceno=04000002")));
        assertEquals("[error: 数据修复失败：税控云未找到订单ORD902]", notifications(repair("1", "set:invoicecode=031001900411", "set:invoiceno=04000002")));
        // Without a business type, the click raises an exception instead of a notification.
        assertEquals("[请选择业务类型]", repair("").getJSONObject("view").getString("exceptions"));
    }

    @Test
    void periodRepairCountsTheInvoicesOfTheTypeAndSource() throws Exception {
        // A period repair needs a start time, and with the December range, invoice type and buyer
        // type given it finds and repairs one invoice.
        assertEquals("[success: 数据修复总数：1,成功：1,失败：0]", notifications(repair("2", "set:starttime=2026-12-01", "set:endtime=2026-12-31",
                "set:invoicetype=007", "set:buyertype=1")));
        assertEquals("[开始时间必填]", repair("2", "set:invoicetype=007").getJSONObject("view").getString("exceptions"));
    }

    @Test
    void periodRepairLeavesOutAnInvoiceThatHasARepairRecord(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("repaired.json");
        // Adds a repair record for ORD901 at the front of the existing list, so the period repair
        // now finds nothing and writes no new record.
        Files.writeString(data, Files.readString(Path.of("examples/data-repair.json")).replace("\"sim_repair_invoice\": [",
                "\"sim_repair_invoice\": [{\"id\": 42, \"orderno\": \"ORD901\", \"invoicepk\": 1, \"businesstype\": \"0\"},"));
        JSONObject out = Host.run("form", "sim_data_repair", data.toString(), "set:businesstype=2", "set:starttime=2026-12-01", "set:endtime=2026-12-31",
                "set:invoicetype=007", "set:buyertype=1", "click:btnok");
        assertEquals("[success: 数据修复总数：0,成功：0,失败：0]", notifications(out));
        assertEquals(null, out.getJSONObject("records").get("sim_repair_invoice"));
    }

    @Test
    void batchRedResetsWhatCanBeOffsetAndQueuesARedInvoice() throws Exception {
        // The batch red flush of 04000003 sets the invoice's remaining red amount to 300. It
        // creates a red invoice of -339 that points back to 04000003 and queues it.
        JSONObject out = repair("3", "set:invoicecode=031001900411", "set:invoiceno=04000003");
        assertEquals("[success: 批量提交待开成功]", notifications(out));
        assertEquals(300, BusinessDataServiceHelper.loadSingle(3, "sim_vatinvoice").getInt("remainredamount"));
        assertEquals(-339, BusinessDataServiceHelper.loadSingle("sim_vatinvoice", null, new QFilter("originalinvoiceno", "=", "04000003").toArray())
                .getInt("totalamount"));
        assertEquals("imc.sim.sim_queue", out.getJSONObject("records").getJSONArray("mq_message").getJSONObject(0).getString("queue"));
    }

    @Test
    void fileLinksAreSyncedOrPushedAndListed() throws Exception {
        // Of the two invoices, 04000001 has no layout file, so it is reported. 04000002's file
        // link is listed on the second line of the text box.
        JSONObject out = repair("4", "set:invoicecode=031001900411", "set:invoiceno=04000001,04000002");
        assertEquals("[error: 版式文件没有生成的：[\"04000001\"]]", notifications(out));
        assertEquals("fileserver://simeinv/04000002.ofd", out.getJSONObject("model").getString("bigtext").split("\\R")[1]);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(1, "sim_vatinvoice").getString("ofdstatus"));
        assertEquals("imc.ismc.invoice_push", out.getJSONObject("records").getJSONArray("mq_message").getJSONObject(0).getString("queue"));
        // Type "5" with an invoice number that matches no invoice reports that number as not
        // found.
        assertEquals("[error: 发票号码[\"09999999\"]没有找到发票]", notifications(repair("5", "set:invoicecode=031001900411", "set:invoiceno=09999999")));
    }
}
