/*
 * Tests the goods lookup, goods check, organisation switch and template download of
 * AbstractOriginalBillImportPlugin through an empty subclass. Goods and rows are built as
 * in-memory maps. The switch reads invoice-item configs loaded into Store. The download uses a
 * workbook and a JSON field list that the test writes into the classpath root.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

class AbstractOriginalBillImportPluginTest {
    private final ImportPlugin plugin = new ImportPlugin();

    /**
     * An empty subclass, so that the abstract plugin's own methods can be called directly.
     */
    static class ImportPlugin extends AbstractOriginalBillImportPlugin {
    }

    @Test
    void fillsGoodsByCodeThenNameAndOnlyByCodeWhenCompleting() {
        DynamicObject goods = new DynamicObject("bdm_goods");
        Map.of("id", 5L, "number", "G1", "name", "Pen", "taxrate", "0.13", "specifications", "S", "unit", " ")
                .forEach(goods::set);
        // Goods are keyed by the name "pen" and by the code "G1", and both keys point to the same
        // record.
        Map<String, DynamicObject> byName = new HashMap<>(Map.of("pen", goods));
        Map<String, DynamicObject> byCode = new HashMap<>(Map.of("G1", goods));

        Map<String, Object> row = new HashMap<>(Map.of("goodsname", "pen", "rowtype", "2"));
        // With completing off, a row found by its name gets the record's display name, code,
        // specification and id.
        plugin.fillInGoodsInfo(row, byName, byCode, false);
        assertEquals("Pen", row.get("goodsname"));
        assertEquals("G1", row.get("spbm"));
        assertEquals("S", row.get("specification"));
        assertEquals(5L, row.get("goodsid"));

        Map<String, Object> byNameOnly = new HashMap<>(Map.of("goodsname", "pen", "rowtype", "2"));
        // With completing on, a row that has only a name is left exactly as it was, because lookup
        // then goes by code alone.
        plugin.fillInGoodsInfo(byNameOnly, byName, byCode, true);
        assertEquals(Map.of("goodsname", "pen", "rowtype", "2"), byNameOnly);

        Map<String, Object> completed = new HashMap<>(Map.of("spbm", "G1", "rowtype", "3", "unit", "box"));
        // A row found by code gains the specification. It keeps its own unit "box" rather than the
        // record's blank one, and no taxrate is added.
        plugin.fillInGoodsInfo(completed, byName, byCode, true);
        assertEquals("S", completed.get("specification"));
        assertEquals("box", completed.get("unit"));
        assertFalse(completed.containsKey("taxrate"));
    }

    @Test
    void goodsCheckAndOrgSwitch() {
        assertTrue(plugin.checkGoodsInfo(Map.of("number", "G1", "name", "Pen", "taxcode", "1", "taxrate", "0.13")));
        // A blank name fails the check even though every other field is set.
        assertFalse(plugin.checkGoodsInfo(Map.of("number", "G1", "name", " ", "taxcode", "1", "taxrate", "0.13")));

        Store.clear();
        // Organisation 100 has "TRUE", 200 has "1" and 300 has no config. Only the first turns the
        // switch on.
        Store.load("{\"bdm_invitem_config\":[{\"org\":100,\"originalbillimport\":\"TRUE\"},{\"org\":200,\"originalbillimport\":\"1\"}]}");
        assertTrue(plugin.getGoodsInfoSwitch(100L));
        assertFalse(plugin.getGoodsInfoSwitch(200L));
        assertFalse(plugin.getGoodsInfoSwitch(300L));
    }

    @Test
    void downloadsTemplateWithRenamedTitlesAndFailsOnDuplicateOrders() throws Exception {
        Path dir = Path.of(getClass().getClassLoader().getResource("").toURI()).resolve("importtemplate");
        Files.createDirectories(dir);
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("bill.xlsx"))) {
            // Row index 1, column index 1 is cell B2, the cell that fieldOrder "B" should rename.
            // C2 holds "kept" and is marked not to be renamed.
            workbook.createSheet().createRow(1).createCell(1).setCellValue("old");
            workbook.getSheetAt(0).getRow(1).createCell(2).setCellValue("kept");
            workbook.write(out);
        }
        Files.writeString(dir.resolve("bill.json"), "[{\"fieldOrder\":\"B\",\"fieldName\":\"Amount\",\"needReplaceName\":true},"
                + "{\"fieldOrder\":\"C\",\"fieldName\":\"Other\",\"needReplaceName\":false}]");

        plugin.downloadTemplate("importtemplate", "bill.xlsx", "bill.json");
        // The plugin opens the filled template through a URL in the temp file cache, and the test
        // reads the workbook back from there.
        String url = (String) ((List<?>) plugin.getView().getRecord().get("openedUrls")).get(0);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            assertEquals("Amount", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals("kept", workbook.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }

        // Two entries with the same fieldOrder make the download fail with a KDBizException whose
        // message begins with the download-failed prefix.
        Files.writeString(dir.resolve("dup.json"), "[{\"fieldOrder\":\"B\"},{\"fieldOrder\":\"B\"}]");
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.downloadTemplate("importtemplate", "bill.xlsx", "dup.json"));
        assertTrue(e.getMessage().startsWith("下载失败："), e.getMessage());
    }
}
