/*
 * Runs the save operation of sim_original_bill through Host on the write-back example data while
 * capturing standard error. It checks that the before and after write-back log lines carry the
 * same amounts. It then checks that the same data, with its source entity renamed to ap_finapbill,
 * logs nothing at all.
 */
package kd.imc.sim.formplugin.bill.botp.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;

class FiBillWriteBackPluginTest {
    @Test
    void logsAmountsOfReceivableSourceBillsOnly(@TempDir Path dir) throws Exception {
        String log = saveAndLog("examples/write-back.json");
        String amounts = "{\"glje\":300,\"gljermb\":300,\"wglje\":700,\"wgljermb\":700}";
        assertTrue(log.contains("beforeWriteBack:" + amounts), log);
        assertTrue(log.contains("afterWriteBack:" + amounts), log);

        Path other = dir.resolve("other.json");
        // Only the entity name differs from the first run, so an empty log ties the logging to the
        // source bill type alone.
        Files.writeString(other, Files.readString(Path.of("examples/write-back.json")).replace("ar_finarbill", "ap_finapbill"));
        assertEquals("", saveAndLog(other.toString()));
    }

    private static String saveAndLog(String data) throws Exception {
        // System.err is replaced by an in-memory stream and restored in finally, so a failing run
        // still leaves later tests writing to the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Host.run("op", "sim_original_bill", "save", data, "1");
        } finally {
            System.setErr(err);
        }
        // The bytes are decoded with UTF-8, the same charset the capturing PrintStream encodes
        // with, so the Chinese log text compares correctly.
        return captured.toString(StandardCharsets.UTF_8);
    }
}
