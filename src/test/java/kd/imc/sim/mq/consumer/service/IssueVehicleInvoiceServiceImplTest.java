/*
 * Runs IssueVehicleInvoiceServiceImpl on the vehicle message and checks three
 * sim_vatinvoice_vehicles records in order. Record 61 is issued with a 20-character invoice
 * number. Record 62 fails the 17-character vehicle identification check. Record 63 comes after 62
 * and is marked failed with status "1" because an earlier invoice failed.
 */
package kd.imc.sim.mq.consumer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IssueVehicleInvoiceServiceImplTest {
    private static DynamicObject vehicle(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice_vehicles");
    }

    @Test
    void vehicleInvoicesAreCheckedAndIssuedInOrderUntilOneFails() throws Exception {
        assertEquals("acked", Host.run("mq", IssueVehicleInvoiceServiceImpl.class.getName(), "examples/issue-tasks.json",
                "examples/vehicle-issue-message.json").getString("message"));

        assertEquals("0", vehicle(61).getString("issuestatus"));
        assertEquals(20, vehicle(61).getString("invoiceno").length());
        assertEquals("车辆识别代号/车架号码须为17位", vehicle(62).getString("result"));
        assertEquals("前置发票开票失败导致当前开票失败", vehicle(63).getString("result"));
        assertEquals("1", vehicle(63).getString("issuestatus"));
    }
}
