/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the invoice cloud's file service, outside: it
 * hands out an access token to a configured client and has a base address.
 */
package kd.imc.bdm.common.service;

import kd.imc.bdm.common.message.exception.MsgException;

public class AwsFpyService {
    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public String getAccessToken(String clientId, String clientSecret) {
        if (clientId == null || clientSecret == null) {
            throw new MsgException("未配置发票云账号");
        }
        return "token-" + clientId;
    }

    public String getBaseUrl() {
        return "https://fpy.example.com";
    }

    public String getProxy() {
        return null;
    }
}
