/*
 * Runs ApiConsumer through Host.run with the api-callback example data and checks how each message
 * is settled, read from the result's "message" field. For the example message it also checks the
 * URL written to the outbox_callback records. consume lets a test feed a message body given inline
 * as a string.
 */
package kd.imc.sim.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

class ApiConsumerTest {
    private static final String DATA = "examples/api-callback.json";

    /**
     * Every call writes to the same message.json in dir and overwrites it, so the calls in one
     * test must run one after another.
     */
    private static String consume(Path dir, String message) throws Exception {
        Path file = dir.resolve("message.json");
        Files.writeString(file, message);
        return Host.run("mq", ApiConsumer.class.getName(), DATA, file.toString()).getString("message");
    }

    @Test
    void callbackIsSentAndAcked() throws Exception {
        JSONObject out = Host.run("mq", ApiConsumer.class.getName(), DATA, "examples/api-callback-message.json");
        assertEquals("acked", out.getString("message"));
        assertEquals("https://erp.example.com/invoice/callback", out.getJSONObject("records").getJSONArray("outbox_callback").getJSONObject(0).getString("url"));
    }

    @Test
    void aTimeoutGoesBackToTheQueueWhileRefusedOrBrokenMessagesAreDropped(@TempDir Path dir) throws Exception {
        // Each body maps to one outcome: the slow URL is denied, the down URL and unparsable text
        // are discarded, and an empty object is acked.
        assertEquals("denied", consume(dir, "{\"url\": \"https://erp.example.com/slow\"}"));
        assertEquals("discarded", consume(dir, "{\"url\": \"https://erp.example.com/down\"}"));
        assertEquals("discarded", consume(dir, "not json"));
        assertEquals("acked", consume(dir, "{}"));
    }
}
