/* Stand-in for the host platform (kd.bos.*): the view of an open form; it records what a plug-in asks of it. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {
    private final List<String> openedUrls = new ArrayList<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void openUrl(String url) {
        openedUrls.add(url);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }
}
