/*
 * Runs SimVatInvoiceFileTask before each test on a copy of the invoice-files example whose
 * 2026-12-24 dates are moved to yesterday. The tests then read the produced files back by URL
 * through DownLoadCenterHelper. Invoice 1 checks files built from the invoice itself. Invoice 2
 * checks files taken from the invoice platform and a file row that is only marked for a remote
 * callback.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;

class SimVatInvoiceFileTaskTest {
    /**
     * The task runs afresh before every test, each time in a new temp dir, so the two tests do not
     * share a run.
     */
    @BeforeEach
    void run(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("invoice-files.json");
        Files.writeString(data, Files.readString(Path.of("examples/invoice-files.json")).replace("2026-12-24", LocalDate.now().minusDays(1).toString()));
        Host.run("task", SimVatInvoiceFileTask.class.getName(), data.toString());
    }

    private static DynamicObject file(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice_file");
    }

    private static String content(String url) throws Exception {
        try (InputStream in = DownLoadCenterHelper.getInputStream(url)) {
            // ISO-8859-1 maps each byte to one char, so the leading bytes of binary PDF or zip
            // content survive. The XML check re-encodes the text and then decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void filesOfTheDirectChannelAreMadeFromTheInvoice() throws Exception {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(1, "sim_vatinvoice");
        assertTrue(new String(content(invoice.getString("xmlfileurl")).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                .contains("<invoiceno>26312000000000000701</invoiceno>"));
        assertTrue(content(invoice.getString("pdffileurl")).startsWith("%PDF-1.4"));
        // A zip archive starts with the bytes "PK".
        assertTrue(content(invoice.getString("fileurl")).startsWith("PK"));
        assertEquals("1", file(23).getString("localfilestatus"));
        assertEquals("0", file(27).getString("localfilestatus"));
    }

    @Test
    void filesOfTheInvoicePlatformAreFetchedUnzippedOrOnlyMarkedForARemoteCallback() throws Exception {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(2, "sim_vatinvoice");
        assertEquals("%PDF-1.4 platform copy of 26312000000000000702", content(invoice.getString("pdffileurl")));
        assertTrue(content(invoice.getString("xmlfileurl")).startsWith("<?xml"));
        assertEquals("1", file(26).getString("remotefilestatus"));
        assertEquals(null, file(26).get("localfileurl"));
    }
}
