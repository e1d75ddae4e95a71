package kd.imc.sim.common.helper.issueinvoice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 开票队列：发票置为已提交后按销方税号、设备分批把订单号推送到开票队列
 */
public class IssueInvoiceMqHelper {

    private IssueInvoiceMqHelper() {
    }

    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        Map<String, ArrayList<String>> orderNos = new LinkedHashMap<>();
        for (DynamicObject invoice : invoices) {
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            invoice.set("result", "");
            orderNos.computeIfAbsent(getIssueInvoiceLockKey(invoice.getString("salertaxno"), invoice.getString("jqbh")), k -> new ArrayList<>())
                    .add(invoice.getString("orderno"));
        }
        ImcSaveServiceHelper.update(invoices);
        for (ArrayList<String> batch : orderNos.values()) {
            MqPublishUtils.publish("imc", "imc.sim.sim_queue", batch);
        }
    }

    /** 同一销方税号、同一设备的开票锁 */
    public static String getIssueInvoiceLockKey(String salerTaxNo, String jqbh) {
        return "sim_issue_invoice_" + salerTaxNo + "_" + jqbh;
    }
}
