/*
 * Feeds GiftReceiptTask four gift receipts with dates built around today, then checks which
 * receipts the run writes back and with which state.
 */
package kd.imc.sim.schedule.giftreceipt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

class GiftReceiptTaskTest {
    @Test
    void expiresOnlyTodaysOpenReceipts(@TempDir Path dir) throws Exception {
        LocalDate today = LocalDate.now();
        Path data = dir.resolve("data.json");
        // Receipts 1 and 2 are open (state "1") and expire at the very start and very end of
        // today. Receipt 3 expires tomorrow. Receipt 4 expires today but is in state "2". So only
        // 1 and 2 must come back, in id order, set to state "4".
        Files.writeString(data, "{\"sim_gift_receipt\": ["
                + "{\"id\": 1, \"receiptstate\": \"1\", \"expiringdate\": \"" + today + " 00:00:00\"},"
                + "{\"id\": 2, \"receiptstate\": \"1\", \"expiringdate\": \"" + today + " 23:59:59\"},"
                + "{\"id\": 3, \"receiptstate\": \"1\", \"expiringdate\": \"" + today.plusDays(1) + "\"},"
                + "{\"id\": 4, \"receiptstate\": \"2\", \"expiringdate\": \"" + today + "\"}]}");

        JSONObject out = Host.run("task", GiftReceiptTask.class.getName(), data.toString());

        JSONArray changed = out.getJSONObject("records").getJSONArray("sim_gift_receipt");
        assertEquals(2, changed.size());
        for (Object row : changed) {
            assertEquals("4", ((JSONObject) row).getString("receiptstate"));
        }
        assertEquals(1, changed.getJSONObject(0).getIntValue("id"));
        assertEquals(2, changed.getJSONObject(1).getIntValue("id"));
    }
}
