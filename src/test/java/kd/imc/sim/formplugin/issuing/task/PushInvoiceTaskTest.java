/*
 * Runs PushInvoiceTask through Host.run on the invoice-push example data and checks two kinds of
 * outcome: what the task reports under customdata, and what it leaves behind. The leftovers are
 * stored invoice fields, read back with BusinessDataServiceHelper, and queued rows under records,
 * such as outbox_email. Each call passes a JSON array of tasks as the request parameter, and one
 * request may mix taskType values 1 to 4. The second test also edits a copy of the data file so
 * that a configuration lookup fails.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PushInvoiceTaskTest {
    /**
     * The path is relative to the working directory, and the second test reads the same path with
     * Files.readString, so the tests must run from the project root.
     */
    private static final String DATA = "examples/invoice-push.json";
    /**
     * Invoice key reused across both tests: it is expected to end up with a pdf file URL and, with
     * an empty email, to be mailed to the buyer's address from the data.
     */
    private static final long ALL_E = 1798000000000001L;

    /**
     * The tasks string must be a JSON array; it is passed as the single "request=" argument after
     * the mode, task class name and data file.
     */
    private static JSONObject push(String data, String tasks) throws Exception {
        return Host.run("task", PushInvoiceTask.class.getName(), data, "request=" + tasks);
    }

    @Test
    void filesAreFoundDownloadedZippedAndMailedPerOrder() throws Exception {
        // One type-1 task for ALL_E with taskParam "file,pdf,xml", two type-2 tasks that place two
        // invoices under order P001, and one type-3 task that mails that order. The type-3 task
        // gets two addresses separated by a semicolon and a map from order number to its invoice
        // keys.
        JSONObject out = push(DATA, "[{\"taskType\":\"1\",\"invoicePk\":" + ALL_E + ",\"taskParam\":\"file,pdf,xml\"},"
                + "{\"taskType\":\"2\",\"invoicePk\":" + ALL_E + ",\"orderNo\":\"P001\"},{\"taskType\":\"2\",\"invoicePk\":1798000000000003,\"orderNo\":\"P001\"},"
                + "{\"taskType\":\"3\",\"orderNo\":\"P001\",\"email\":\"a@example.com;c@example.com\",\"orderNoInovicePkListMap\":{\"P001\":[" + ALL_E
                + ",1798000000000003]}}]");

        assertEquals("推送成功", out.getJSONObject("customdata").getString("errMsg"));
        assertEquals("fileserver://simeinv/801.pdf", BusinessDataServiceHelper.loadSingle(ALL_E, "sim_vatinvoice").getString("pdffileurl"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(1798000000000003L, "sim_vatinvoice").getString("pushstatus"));
        // Two queued mails are expected. The first one lists the invoice numbers of both P001
        // invoices in invoicenos, separated by a comma.
        assertEquals(2, out.getJSONObject("records").getJSONArray("outbox_email").size());
        assertEquals("26312000000000000801,08000803", out.getJSONObject("records").getJSONArray("outbox_email").getJSONObject(0).getString("invoicenos"));
    }

    @Test
    void missingLinksStopTheMailingAndAMissingCloudAccountFailsTheUpload(@TempDir Path dir) throws Exception {
        // Invoice …002 is asked for its file and then mailed with task type 4. The task must
        // report failure because no ofd address is found for it.
        JSONObject result = push(DATA, "[{\"taskType\":\"1\",\"invoicePk\":1798000000000002,\"taskParam\":\"file\"},"
                + "{\"taskType\":\"4\",\"invoicePk\":1798000000000002,\"email\":\"x@example.com\"}]").getJSONObject("customdata");
        assertEquals(false, result.getBoolean("success"));
        // The message ends with System.lineSeparator(), so the expected text matches on any
        // platform the test runs on.
        assertEquals("未查询到ofd地址的发票号码：26312000000000000802" + System.lineSeparator(), result.getString("errMsg"));

        JSONObject out = push(DATA, "[{\"taskType\":\"4\",\"invoicePk\":" + ALL_E + ",\"email\":\"\"}]");
        assertEquals("buyer@example.com", out.getJSONObject("records").getJSONArray("outbox_email").getJSONObject(0).getString("to"));

        Path noAccount = dir.resolve("no-account.json");
        // Every occurrence of dim_imc_config_fpy in the copy is renamed, so the configuration
        // lookup finds no cloud account. Uploading the order's zip then fails with "uploading the
        // invoice file zip failed: no invoice cloud account configured".
        Files.writeString(noAccount, Files.readString(Path.of(DATA)).replace("dim_imc_config_fpy", "other"));
        result = push(noAccount.toString(), "[{\"taskType\":\"2\",\"invoicePk\":" + ALL_E + ",\"orderNo\":\"P002\"},"
                + "{\"taskType\":\"3\",\"orderNo\":\"P002\",\"email\":\"a@example.com\",\"orderNoInovicePkListMap\":{\"P002\":[" + ALL_E + "]}}]")
                .getJSONObject("customdata");
        assertEquals("上传发票文件压缩包失败:未配置发票云账号", result.getString("errMsg"));
    }
}
