/*
 * Exercises AllEleInvoiceBodyQueryTask in three ways. It runs the task directly with a seller tax
 * number in its request. It dispatches the task from a SimAllEleAccountCheckPlugin whose close
 * callback captures the returned task info. It runs the task while another thread holds that tax
 * number's lock. Results are read from the task's customdata: success, errMsg and responseLists.
 */
package kd.imc.sim.schedule.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.formplugin.report.plugin.SimAllEleAccountCheckPlugin;

class AllEleInvoiceBodyQueryTaskTest {
    private static final String TAX_NO = "91310000MA1K000001";

    @Test
    void returnsTheSellersRowsFromTheStart() throws Exception {
        JSONObject out = Host.run("task", AllEleInvoiceBodyQueryTask.class.getName(), "examples/invoice-body.json",
                "request={\"sellerTaxNo\":\"" + TAX_NO + "\"}");

        JSONObject result = out.getJSONObject("customdata");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(2, result.getJSONArray("responseLists").size());
    }

    @Test
    void dispatchedJobPagesThroughAllRowsAndReturnsThemToThePlugin() {
        JSONArray rows = new JSONArray();
        // Builds 101 rows for one tax number, so a result cut at 100 rows would miss NO101, which
        // must sit at index 100.
        for (int i = 1; i <= 101; i++) {
            rows.add(new JSONObject().fluentPut("id", i).fluentPut("taxno", TAX_NO).fluentPut("invoiceNo", "NO" + i));
        }
        Store.clear();
        Store.load(new JSONObject().fluentPut("taxplatform_invoicebody", rows).toJSONString());
        ClosedCallBackEvent[] closed = new ClosedCallBackEvent[1];
        // The override skips the plugin's own close handling and only keeps the event for the
        // assertions.
        SimAllEleAccountCheckPlugin plugin = new SimAllEleAccountCheckPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                closed[0] = event;
            }
        };
        AllEleQueryInvoiceBodyDTO request = new AllEleQueryInvoiceBodyDTO();
        request.setSellerTaxNo(TAX_NO);

        AllEleInvoiceBodyQueryTask.dispatchTask(plugin, request);

        assertEquals("dispatchTask", closed[0].getActionId());
        // The return data is a map whose taskinfo is a JSON string, and its data field is another
        // JSON string holding responseLists, so it must be parsed twice.
        JSONObject taskInfo = JSON.parseObject((String) ((java.util.Map<?, ?>) closed[0].getReturnData()).get("taskinfo"));
        JSONArray found = JSON.parseObject(taskInfo.getString("data")).getJSONArray("responseLists");
        assertEquals(101, found.size());
        assertEquals("NO101", found.getJSONObject(100).getString("invoiceNo"));
    }

    @Test
    void secondReconciliationOfTheSameTaxNumberIsRefused() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The other thread takes the lock named by the tax number plus "allEleInvoiceBodyQuery"
        // and signals held. It keeps the lock until done is counted down, so the task run below
        // finds the lock already taken.
        Thread other = new Thread(() -> {
            try (DLock lock = DLock.create(TAX_NO + "allEleInvoiceBodyQuery")) {
                lock.tryLock(1000);
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        held.await();
        try {
            JSONObject result = Host.run("task", AllEleInvoiceBodyQueryTask.class.getName(), "examples/invoice-body.json",
                    "request={\"sellerTaxNo\":\"" + TAX_NO + "\"}").getJSONObject("customdata");
            assertFalse(result.getBooleanValue("success"));
            assertEquals("税号" + TAX_NO + "正在对账，请等待本次对账任务完成后再操作。", result.getString("errMsg"));
        } finally {
            done.countDown();
            other.join();
        }
    }
}
