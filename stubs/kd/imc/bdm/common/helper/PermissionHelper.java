/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): the permission service, a plain stand-in:
 * every permission is granted unless a bdm_config record (type "permission", key
 * "<entity>.<item>") says "deny".
 */
package kd.imc.bdm.common.helper;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class PermissionHelper {
    public static void checkPermission(String app, String entity, Long orgId, ImcPermItemEnum item) {
        if ("deny".equals(ImcConfigUtil.getValue("permission", entity + "." + item.name()))) {
            throw new KDBizException("没有" + item.getName() + "权限");
        }
    }
}
