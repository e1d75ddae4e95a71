/*
 * Checks how AbstractJobTask turns a job's feedback into feedback on a list. dispatchTask runs the
 * task, and by the time it returns the list's closedCallBack has already passed the return data to
 * dispatchTaskCloseCallback. On success that shows a notification and refreshes the list; on
 * failure it only shows a tip. Results are read from the view record's notifications and
 * invokedOperations lists.
 */
package kd.imc.sim.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/** The base is tried through a task that reports what its request asks, dispatched from a list. */
class AbstractJobTaskTest {
    public static class ReportingTask extends AbstractJobTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> map) {
            Map<String, Object> result = new HashMap<>();
            // success is true only for the request "ok". errMsg echoes the request and becomes the
            // notification text; for example, "ran ok" is shown as "success: ran ok".
            result.put("success", "ok".equals(map.get("request")));
            result.put("errMsg", "ran " + map.get("request"));
            feedbackCustomdata(result);
        }
    }

    private static AbstractListPlugin dispatch(String request) {
        AbstractListPlugin list = new AbstractListPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                // Only the dispatchTask action is forwarded. Any other close event is ignored, so
                // it leaves no notification.
                if ("dispatchTask".equals(event.getActionId())) {
                    AbstractJobTask.dispatchTaskCloseCallback(this, event.getReturnData());
                }
            }
        };
        new ReportingTask().dispatchTask(list, request, "job");
        return list;
    }

    @Test
    void successfulJobNotifiesAndRefreshesTheList() {
        AbstractListPlugin list = dispatch("ok");
        assertEquals(List.of("success: ran ok"), list.getView().getRecord().get("notifications"));
        assertEquals(List.of("refresh"), list.getView().getRecord().get("invokedOperations"));
    }

    @Test
    void failedJobOnlyShowsItsMessage() {
        AbstractListPlugin list = dispatch("bad");
        assertEquals(List.of("tip: ran bad"), list.getView().getRecord().get("notifications"));
        assertEquals(null, list.getView().getRecord().get("invokedOperations"));
    }
}
