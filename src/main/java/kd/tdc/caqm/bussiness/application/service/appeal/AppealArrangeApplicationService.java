/*
 * Gives data access to appeal arrangement bills through a single dao: lookups by one id, a list of
 * ids or a list of application ids, plus single and batch saves. Other services use
 * ENTITY_APPEAL_ARRANGE to build arrangement references and to run their own arrangement queries.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 申诉安排服务：申诉安排单 caqm_appealarrange，经 cerappeal 关联申诉单、cerapply 关联认证申请单
 */
public class AppealArrangeApplicationService {
    /** 申诉安排单 */
    public static final String ENTITY_APPEAL_ARRANGE = "caqm_appealarrange";

    private final EntityDao arrangeDao = new EntityDao(ENTITY_APPEAL_ARRANGE);

    /**
     * 按 id 查询申诉安排，查不到时返回 null
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return arrangeDao.queryOne(fields, id);
    }

    /**
     * 按 id 查询申诉安排
     */
    public DynamicObject[] queryArrByIds(String fields, List<Long> ids) {
        // Looks up several arrangements by primary key in one query.
        return arrangeDao.queryByIds(fields, ids);
    }

    /**
     * 查询这些认证申请单的申诉安排
     */
    public DynamicObject[] queryByApplyIds(String fields, List<Long> applyIds) {
        // An application can have several arrangements, and all of them are returned.
        return arrangeDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 保存一张申诉安排
     */
    public void updateDate(DynamicObject arrange) {
        // Writes the arrangement exactly as the caller left it; nothing is set here.
        arrangeDao.save(arrange);
    }

    /**
     * 批量保存申诉安排
     */
    public void updateDates(DynamicObject[] arranges) {
        arrangeDao.save(arranges);
    }
}
