/*
 * Adds RedConfirmBillSaveValidator to the save operation, so its checks run before red
 * confirmation bills are written.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillSaveValidator;

public class RedConfirmBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RedConfirmBillSaveValidator());
    }
}
