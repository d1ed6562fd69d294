/*
 * Looks up certification application bills by primary key through a dao bound to the application
 * entity.
 */
package kd.tdc.caqm.bussiness.domain.apply.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * 认证申请领域服务：认证申请单 caqm_cerapplybill
 */
public class ApplyDomainService {
    private final EntityDao applyDao = new EntityDao(ApplyApplicationService.ENTITY_APPLY);

    /**
     * 按主键查询整张申请单，查不到时返回 null
     */
    public DynamicObject queryOne(Object pk) {
        // The query loads only the id field of the matching bill.
        return applyDao.queryOne("id", pk);
    }
}
