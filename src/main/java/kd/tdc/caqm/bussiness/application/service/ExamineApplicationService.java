/*
 * Queries and saves review bills, each tied to one application through cerapply.
 * ArrangeApplicationService uses the entity and template constants here when it creates bills and
 * sends review reminders.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 评审服务：评审单 caqm_examine，每个评委一张，经 examschedule 关联评审安排（caqm_examschedule），
 * 经 cerapply 关联认证申请单
 */
public class ExamineApplicationService {
    /** 评审单 */
    public static final String ENTITY_EXAMINE = "caqm_examine";
    /** 评审待办的消息模板 */
    public static final String TEMPLATE_EXAMINE = "caqm_examine";

    private final EntityDao examineDao = new EntityDao(ENTITY_EXAMINE);

    /**
     * 按 id 查询评审单，查不到时返回 null
     */
    public DynamicObject queryOneById(String fields, long id) {
        return examineDao.queryOne(fields, id);
    }

    /**
     * 查询一张认证申请单的全部评审单
     *
     * @param applyId 认证申请单id
     */
    public DynamicObject[] queryByApplyId(String fields, long applyId) {
        // Returns every review bill of the application, one per reviewer, whatever its review
        // status.
        return examineDao.query(fields, new QFilter("cerapply", "=", applyId));
    }

    /**
     * 查询这些认证申请单的评审单
     */
    public DynamicObject[] queryDataByApplyIds(String fields, List<Long> applyIds) {
        // Bills for all listed applications come back in one array. Callers group them by cerapply
        // if they need to.
        return examineDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 批量保存评审单，新单据插入
     */
    public void updateDates(DynamicObject[] bills) {
        // Existing bills are updated, and new ones are inserted by the same call.
        examineDao.save(bills);
    }
}
