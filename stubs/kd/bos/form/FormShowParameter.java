/* Stand-in for the host platform (kd.bos.*): the parameters a form is shown with. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the values a form is shown with; setCustomParams adds to the parameters already held, and
 * only the close callback's action key can be read back.
 */
public class FormShowParameter {
    private String appId;
    private String formId;
    private String caption;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getCloseCallBackId() {
        return closeCallBack == null ? null : closeCallBack.getActionId();
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
