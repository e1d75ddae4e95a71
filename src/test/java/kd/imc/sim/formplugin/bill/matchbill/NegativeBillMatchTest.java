package kd.imc.sim.formplugin.bill.matchbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class NegativeBillMatchTest {
    private static final String DATA = "examples/negative-bill.json";

    @Test
    void cancelMatchFreesTheWholeGroupButNotAPushedOne() throws Exception {
        JSONObject out = Host.run("op", "sim_original_bill_negativ", "cancel_match", DATA, "3,5");

        JSONObject result = (JSONObject) JSONObject.toJSON(out.get("result"));
        assertEquals("[\"5: 单据编号NB005取消匹配失败，该单据已下推\"]", result.getJSONArray("errors").toJSONString());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(4, "sim_original_bill").getString("confirmstate"));
        assertEquals(-113, BusinessDataServiceHelper.loadSingle(3, "sim_original_bill")
                .getDynamicObjectCollection("sim_original_bill_item").get(0).getInt("remainvalidamount"));
        assertEquals("[\"sim_match_bill#30\",\"sim_matchbill_relation#301\",\"sim_matchbill_relation#302\"]",
                out.getJSONObject("records").getJSONArray("deleted").toJSONString());
        assertTrue(Store.records("sim_match_bill").stream().anyMatch(bill -> bill.getLong("id") == 50));
    }
}
