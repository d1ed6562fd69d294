package kd.tdc.caqm.bussiness.application.service;

/**
 * 认证计划服务：认证计划 caqm_cerplan（申请单经 cerplan 关联）
 */
public class ScheduleApplicationService {
}
