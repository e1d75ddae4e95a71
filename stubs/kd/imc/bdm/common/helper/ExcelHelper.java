/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): Excel template helpers. A template's
 * columns are described by a JSON array of FileField read from the classpath.
 */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.imc.bdm.common.model.FileField;

public class ExcelHelper {
    public static List<FileField> readTemplate(String templateDir, String templateJsonName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(templateDir + '/' + templateJsonName)) {
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Would take the names of the entity's fields from its metadata; the stand-in holds no field
     * captions, so the names stay as the template's JSON gives them.
     */
    public static void replaceFieldName(List<FileField> fileFields, String entity) {
    }

    /** One-based column number to its letters: 1 is A, 26 is Z, 27 is AA. */
    public static String excelColIndexToStr(int columnIndex) {
        StringBuilder letters = new StringBuilder();
        for (int i = columnIndex; i > 0; i = (i - 1) / 26) {
            letters.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return letters.toString();
    }
}
