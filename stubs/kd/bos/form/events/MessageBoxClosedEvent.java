/* Stand-in for the host platform (kd.bos.*): the user answered a confirm. */
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
    private final Object source;
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        this.source = source;
        this.callBackId = callBackId;
        this.result = result;
    }

    public Object getSource() {
        return source;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
