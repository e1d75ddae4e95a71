/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): calls back an API caller. The caller's
 * address is outside: each callback is recorded as an outbox_callback record (url, body, retry).
 * A bdm_config record (type "callback", key the url) with value "timeout" or "down" makes the
 * address time out or refuse the connection.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

public class CallbackHelperUtil {
    /** Sends the message ({"url": ..., "data": ...}) to its url; null when it names none. */
    public static CallbackResponseVo callbackHandler(String message, int retryTimes) {
        JSONObject callback = JSON.parseObject(message);
        String url = callback.getString("url");
        if (url == null) {
            return null;
        }
        String state = ImcConfigUtil.getValue("callback", url);
        if ("timeout".equals(state)) {
            throw new IllegalStateException("java.net.SocketTimeoutException: Read timed out " + url);
        }
        if ("down".equals(state)) {
            throw new IllegalStateException("Connection refused: " + url);
        }
        DynamicObject request = new DynamicObject("outbox_callback");
        request.set("url", url);
        request.set("body", callback.getString("data"));
        request.set("retry", retryTimes);
        Store.save(request);
        return new CallbackResponseVo("0000", "成功");
    }

    /** Tells the API caller that the invoice failed (an outbox_callback record of the interface). */
    public static void sendErrorCallbackMessage(String errorMsg, DynamicObject invoice, String interfaceCode) {
        DynamicObject request = new DynamicObject("outbox_callback");
        request.set("interfacecode", interfaceCode);
        request.set("orderno", invoice.getString("orderno"));
        request.set("body", errorMsg);
        Store.save(request);
    }
}
