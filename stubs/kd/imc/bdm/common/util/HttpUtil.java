/* Stand-in for the sibling base module (kd.imc.bdm.*): uploads to the invoice cloud (outside): the zip becomes a fileserver_file record, answered as {"data": {"originalUrl": ...}}. */
package kd.imc.bdm.common.util;

import java.io.InputStream;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class HttpUtil {
    public static JSONObject uploadZipFile(String url, String proxy, InputStream content, String fileName, Map<String, String> headers, String clientId) {
        String stored = FileUploadUtils.upload("fpy/" + clientId + "/" + fileName, fileName, content);
        JSONObject data = new JSONObject();
        data.put("originalUrl", stored);
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        return answer;
    }
}
