package kd.tdc.caqm.bussiness.application.service;

import kd.bos.servicehelper.store.EntityDao;

/**
 * 认证计划服务：认证计划 caqm_cerplan（申请单经 cerplan 关联）
 */
public class ScheduleApplicationService {
    /** 认证计划 */
    public static final String ENTITY_PLAN = "caqm_cerplan";

    private final EntityDao planDao = new EntityDao(ENTITY_PLAN);

    public ScheduleApplicationService() {
    }
}
