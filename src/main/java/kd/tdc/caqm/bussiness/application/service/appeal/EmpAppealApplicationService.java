/*
 * Reads and saves employee appeal bills: by a list of ids, by one id, or as the appeals of given
 * applications that are still in progress, plus single and batch saves.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;

/**
 * 员工申诉服务：申诉单 caqm_cerappealbill（申诉处理单 caqm_appealdealbill 是同一批记录）
 */
public class EmpAppealApplicationService {
    /** 申诉单 */
    public static final String ENTITY_APPEAL = "caqm_cerappealbill";

    private final EntityDao appealDao = new EntityDao(ENTITY_APPEAL);

    /**
     * 按 id 查询申诉单，查不到的 id 不返回
     */
    public DynamicObject[] queryAppealByIds(String fields, List<?> ids) {
        // The wildcard list lets callers pass ids of any boxed type.
        return appealDao.queryByIds(fields, ids);
    }

    /**
     * 按 id 查询申诉单，查不到时返回 null
     */
    public DynamicObject queryOneById(String fields, long id) {
        return appealDao.queryOne(fields, id);
    }

    /**
     * 查询这些认证申请单下仍在申诉中的申诉单
     */
    public DynamicObject[] queryInProcessAppealByApplyIds(String fields, List<Long> applyIds) {
        // Only APPEAL_IN bills match, so draft, finished and terminated appeals of these
        // applications are left out.
        QFilter filter = new QFilter("cerapply", "in", applyIds)
                .and("appealstatus", "=", EmpAppealStatusEnum.APPEAL_IN.getNumber());
        return appealDao.query(fields, filter);
    }

    /**
     * 保存一张申诉单
     */
    public void updateOne(DynamicObject appeal) {
        // Saves the appeal exactly as the caller left it.
        appealDao.save(appeal);
    }

    /**
     * 批量保存申诉单
     */
    public void updateDates(DynamicObject[] appeals) {
        // Saves the given appeals in one batch.
        appealDao.save(appeals);
    }
}
