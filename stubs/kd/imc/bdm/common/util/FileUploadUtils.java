/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): uploads to the file server, an outside
 * service: each file is a fileserver_file record (url, name, base64 content) and its URL is
 * "fileserver://<path>".
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class FileUploadUtils {
    public static String getInvoiceDir(String dir) {
        return dir + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
    }

    public static String upload(String path, String name, InputStream content) {
        try {
            DynamicObject file = new DynamicObject("fileserver_file");
            file.set("url", "fileserver://" + path);
            file.set("name", name);
            file.set("base64", Base64.getEncoder().encodeToString(content.readAllBytes()));
            Store.save(file);
            return file.getString("url");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
