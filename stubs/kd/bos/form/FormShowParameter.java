/* Stand-in for the host platform (kd.bos.*): the parameters a form was shown with. */
package kd.bos.form;

public class FormShowParameter {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
