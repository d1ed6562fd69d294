/*
 * Forwards workflow task operations on process instances to the platform workflow helper, with one
 * helper call per instance id.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 活动（工作流）服务：处理流程实例的当前任务
 */
public class ActvGenerateExtService {
    /**
     * 把流程的当前任务转给这些用户
     */
    public void assignTask(long processInstanceId, List<Long> userIds) {
        WorkflowServiceHelper.assignTask(processInstanceId, userIds);
    }

    /**
     * 同意各流程的当前任务
     */
    public void batchConsentTask(List<Long> instanceIds) {
        // Ids are handled in list order, one call each. If a call throws, the later ids are not
        // processed.
        instanceIds.forEach(WorkflowServiceHelper::consentTask);
    }

    /**
     * 驳回各流程的当前任务
     */
    public void batchRejectTask(List<Long> instanceIds) {
        instanceIds.forEach(WorkflowServiceHelper::rejectTask);
    }

    /**
     * 终止各流程
     */
    public void batchTerminateTask(List<Long> instanceIds) {
        instanceIds.forEach(WorkflowServiceHelper::terminateProcess);
    }
}
