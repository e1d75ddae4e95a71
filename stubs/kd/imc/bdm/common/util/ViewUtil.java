/*
 * Stand-in for the sibling base module (kd.imc.bdm.*): opens dialogs and list pages from a plug-in.
 * The view records each form shown, with its parameters (as JSON, as the host passes them on) and
 * the key its close callback comes back under.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class ViewUtil {
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String callBackId) {
        show(plugin, params, formId, callBackId, ShowType.Modal);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId, String callBackId) {
        show(plugin, params, formId, callBackId, ShowType.Modal).setCaption(caption);
    }

    public static void openMainNewTabPage(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId, String callBackId) {
        show(plugin, params, formId, callBackId, ShowType.MainNewTabPage).setCaption(caption);
    }

    /** A list page whose rows meet the filter; it returns the selected rows. */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callBackId) {
        JSONObject params = new JSONObject();
        params.put("filter", filter.toString());
        show(plugin, params, formId, callBackId, ShowType.MainNewTabPage);
    }

    /** A confirm with Yes and No whose answer comes back to the plug-in under the key. */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        plugin.getView().showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), new java.util.HashMap<>());
    }

    private static FormShowParameter show(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String callBackId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(params)));
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
        return parameter;
    }
}
