/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): downloads a file by URL from the file
 * server, the tax platform or the invoice service centre, all outside: fileserver_file and
 * taxplatform_file records (url, base64 content, or text content).
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class DownLoadCenterHelper {
    public static InputStream getInputStream(String url) {
        for (String entity : new String[] {"fileserver_file", "taxplatform_file"}) {
            for (DynamicObject file : Store.records(entity)) {
                if (String.valueOf(url).equals(file.getString("url"))) {
                    byte[] bytes = file.get("base64") != null ? Base64.getDecoder().decode(file.getString("base64"))
                            : file.getString("content").getBytes(StandardCharsets.UTF_8);
                    return new ByteArrayInputStream(bytes);
                }
            }
        }
        throw new KDBizException("文件下载失败: " + url);
    }

    public static com.alibaba.fastjson.JSONArray getOrderNoJson(String orderNo) {
        com.alibaba.fastjson.JSONArray orderNos = new com.alibaba.fastjson.JSONArray();
        orderNos.add(orderNo);
        return orderNos;
    }

    /** The file the invoice service centre keeps for the (first) order: url "ismc://<orderno>". */
    public static InputStream getFileFromIsmc(String requestId, com.alibaba.fastjson.JSONArray orderNos) {
        return getInputStream("ismc://" + orderNos.getString(0));
    }
}
