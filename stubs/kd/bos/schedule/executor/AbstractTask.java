/* Stand-in for the host platform (kd.bos.*): the base of a scheduled task. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> customdata;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Progress goes to stderr, as the job form would show it. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        System.err.println("progress " + progress + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customdata = data;
    }

    /** What the task last sent through feedbackCustomdata; the start and the job form hand it on. */
    public Map<String, Object> getCustomdata() {
        return customdata;
    }
}
