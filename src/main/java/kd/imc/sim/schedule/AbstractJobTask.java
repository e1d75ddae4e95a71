/*
 * Base for real-time background jobs that show a progress form. dispatchTask, called on an
 * instance of a subclass, builds a job that runs that subclass with the request in its params,
 * then opens the job form. dispatchTaskCloseCallback takes the form's returned data, reads a
 * finished task's data as a map with success and errMsg keys, and shows a notification, refreshing
 * the list on success.
 */
package kd.imc.sim.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 带进度条的实时后台任务基类
 */
public abstract class AbstractJobTask extends AbstractTask {

    /**
     * 封装任务，用于表单展示进度条
     *
     * @param listPlugin 插件
     * @param request    操作请求
     * @param name       任务名称
     */
    public void dispatchTask(AbstractListPlugin listPlugin, Object request, String name) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(listPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        // 业务当前类
        jobInfo.setTaskClassname(this.getClass().getName());
        Map<String, Object> params = new HashMap<>();
        // NegativeBillMatchTask.execute reads this object back from the params under the same
        // request key and casts it to a map.
        params.put("request", request);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // The close event reaches the list plugin tagged with the action id dispatchTask.
        formInfo.setCloseCallBack(new CloseCallBack(listPlugin, "dispatchTask"));
        formInfo.setCanBackground(true);
        formInfo.setTimeout(3600);
        JobForm.dispatch(formInfo, listPlugin.getView());
    }

    /**
     * 关闭回调
     *
     * @param listPlugin     列表插件
     * @param returnData 返回数据
     */
    public static void dispatchTaskCloseCallback(AbstractListPlugin listPlugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String) result.get("taskinfo");
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // Nothing is shown unless the task ended and produced data; the keys read here match
            // the result map NegativeBillMatchTask hands to feedbackCustomdata.
            if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                Boolean success = (Boolean) data.get("success");
                // On success errMsg carries the summary text; on failure it is shown as a tip and
                // the list is not refreshed.
                if (success) {
                    listPlugin.getView().showSuccessNotification((String) data.get("errMsg"));
                    listPlugin.getView().invokeOperation("refresh");
                } else {
                    listPlugin.getView().showTipNotification((String) data.get("errMsg"));
                }
            }
        }
    }
}
