/*
 * Saves applications after qualification review through a data access object bound to the
 * qualification-review entity, which shares its rows with the application bill.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 资格审查服务：资格审查单 caqm_qualexamine（与认证申请单 caqm_cerapplybill 是同一批记录）
 */
public class QualApplicationService {
    /** 资格审查单 */
    public static final String ENTITY_QUALEXAMINE = "caqm_qualexamine";

    private final EntityDao qualDao = new EntityDao(ENTITY_QUALEXAMINE);

    /**
     * 资格审查后批量保存申请单
     */
    public void updateApplyDates(DynamicObject[] applies) {
        qualDao.save(applies);
    }
}
