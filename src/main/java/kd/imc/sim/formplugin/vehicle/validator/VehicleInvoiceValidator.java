/*
 * Rejects a vehicle sales invoice before it is issued by throwing MsgException at the first failed
 * check, in a fixed order: buyer name, then frame number, then total amount.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 机动车销售统一发票开具前校验：购方名称、车辆识别代号（17位）必填，价税合计须大于0
 */
public class VehicleInvoiceValidator {

    private VehicleInvoiceValidator() {
    }

    public static void checkVehicleInvoice(DynamicObject vehicle) {
        if (StringUtils.isBlank(vehicle.getString("buyername"))) {
            throw new MsgException("购方名称不能为空");
        }
        String frameNo = vehicle.getString("cjhm");
        // A null frame number fails here as well. Only the length is checked, so any 17 characters
        // pass and a 16-character value is refused.
        if (frameNo == null || frameNo.length() != 17) {
            throw new MsgException("车辆识别代号/车架号码须为17位");
        }
        // signum returns -1, 0 or 1, so a zero total fails just as a negative one does.
        if (vehicle.getBigDecimal("totalamount").signum() <= 0) {
            throw new MsgException("价税合计须大于0");
        }
    }
}
