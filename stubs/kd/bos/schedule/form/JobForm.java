/*
 * Stand-in for the host platform (kd.bos.*): dispatches a job. It runs the job's task at once on
 * the current context, then hands the close callback the form's return data: "taskinfo", the task
 * info as JSON, whose "data" is the task's custom data as JSON.
 */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(formInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        task.execute(RequestContext.get(), formInfo.getJobInfo().getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskEnd(true);
        taskInfo.setData(JSON.toJSONString(task.getCustomdata()));
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskInfo));
        CloseCallBack callBack = formInfo.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }
}
