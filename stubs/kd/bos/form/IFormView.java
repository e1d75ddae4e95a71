/* Stand-in for the host platform (kd.bos.*): the view of an open form; it records what a plug-in asks of it. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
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

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    /** Notifications shown, each as "<kind>: <message>". */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Operations the plug-in invoked on the view, by key. */
    public void invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }
}
