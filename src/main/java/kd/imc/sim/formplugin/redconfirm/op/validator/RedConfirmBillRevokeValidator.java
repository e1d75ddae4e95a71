/*
 * Checks each red confirmation bill before it is revoked and blocks the ones that fail. For every
 * entity it runs all checks and collects each failed rule's message in one buffer, so the user
 * sees every problem at once. Each non-empty buffer becomes a single error on that entity.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;

public class RedConfirmBillRevokeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A fresh buffer per entity keeps one bill's messages from leaking into the next
            // bill's error.
            StringBuilder tipMsg = new StringBuilder();
            DynamicObject redConfirm = dataEntity.getDataEntity();
            //校验录入状态是否为已录入
            String uploadStatus = redConfirm.getString("uploadstatus");
            if (!StringUtils.equals(uploadStatus, "1")) {
                tipMsg.append(ResManager.loadKDString("录入状态必须为已录入；", "RedConfirmBillRevokeValidator_8", "imc-sim-formplugin"));
            }
            // 校验开票状态是否为未开票
            String issueStatus = redConfirm.getString("issuestatus");
            if (!StringUtils.equals(issueStatus, "2")) {
                tipMsg.append(ResManager.loadKDString("开票状态必须为未开票；", "RedConfirmBillRevokeValidator_9", "imc-sim-formplugin"));
            }
            //校验【录入方身份】是否为空
            String enterIdentity = redConfirm.getString("enteridentity");
            if (StringUtils.isEmpty(enterIdentity)) {
                tipMsg.append(ResManager.loadKDString("【录入方身份】不能为空，请下载红字确认单后再重新操作；", "RedConfirmBillRevokeValidator_10", "imc-sim-formplugin"));
            }
            // 校验确认状态有效性
            String confirmStatus = redConfirm.getString("confirmstatus");
            if (StringUtils.isEmpty(confirmStatus)) {
                tipMsg.append(ResManager.loadKDString("【确认状态】不能为空，请下载红字确认单后再重新操作；", "RedConfirmBillRevokeValidator_11", "imc-sim-formplugin"));
            } else if (StringUtils.isNotEmpty(enterIdentity) && !RedConfirmStatusEnum.isRevokeRed(confirmStatus)) { // 只有不可为撤销状态才会报相关错误
                //确认状态名称
                String confirmName = RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus);
                //录入方身份
                String enterName = StringUtils.equals(enterIdentity, "1") ? ResManager.loadKDString("购方", "RedConfirmBillRevokeValidator_12", "imc-sim-formplugin") : ResManager.loadKDString("销方", "RedConfirmBillRevokeValidator_13", "imc-sim-formplugin");
                tipMsg.append(String.format(ResManager.loadKDString("红字确认单状态为【%1$s】，本企业为【%2$s】，不可【撤销】；", "RedConfirmBillRevokeValidator_15", "imc-sim-formplugin"),confirmName,enterName));
            }
            // An empty buffer means every check passed, so no error is added.
            if (tipMsg.length() != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString(tipMsg.toString(), "RedConfirmBillRevokeValidator_0", "RedConfirmBillRevokeValidator_7"));
            }
        }
    }
}
