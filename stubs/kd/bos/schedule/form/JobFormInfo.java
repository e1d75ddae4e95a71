/* Stand-in for the host platform (kd.bos.*): the progress form of a dispatched job. */
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The job runs at once here, so it never goes to the background. */
    public void setCanBackground(boolean canBackground) {
    }

    /** The job runs at once here, so no time-out applies. */
    public void setTimeout(int timeout) {
    }
}
