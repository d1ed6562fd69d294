/*
 * Reads self-assessment rows by id through a data access object bound to the self-assessment
 * entity, which shares its rows with the application bill.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 员工自评服务：自评单 caqm_empselfassess（与认证申请单 caqm_cerapplybill 是同一批记录）
 */
public class EmpSelfApplicationService {
    /** 自评单 */
    public static final String ENTITY_EMPSELF = "caqm_empselfassess";

    private final EntityDao empSelfDao = new EntityDao(ENTITY_EMPSELF);

    /**
     * 按 id 查询自评单，查不到时返回 null
     */
    public DynamicObject queryById(String fields, long id) {
        // Only the requested fields are loaded.
        return empSelfDao.queryOne(fields, id);
    }
}
