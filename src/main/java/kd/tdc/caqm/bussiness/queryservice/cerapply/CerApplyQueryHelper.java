/*
 * Counts the apply bills that point at one certification plan through a single filtered count on a
 * static apply-bill DAO; an id that no bill references gives 0.
 */
package kd.tdc.caqm.bussiness.queryservice.cerapply;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * 认证申请单查询：按认证计划（caqm_cerplan）统计申请单（caqm_cerapplybill）
 */
public final class CerApplyQueryHelper {
    private static final EntityDao APPLY_DAO = new EntityDao(ApplyApplicationService.ENTITY_APPLY);

    private CerApplyQueryHelper() {
    }

    /**
     * 认证计划下的申请单数
     *
     * @param scheduleId 认证计划id（申请单的 cerplan）
     * @return 申请单数
     */
    public static int countApplyBySchedule(long scheduleId) {
        return APPLY_DAO.count(new QFilter("cerplan", "=", scheduleId));
    }
}
