package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.store.EntityDao;

/**
 * 任职资格标准服务：任职资格标准 caqm_qualification，qualirequireentity 每个等级一行
 * （qualirankinfoid 等级id、islimitexdate 不限期、expirydate 有效期、expirydateunit 有效期单位）
 */
public class QualificationApplicationService {
    /** 任职资格标准 */
    public static final String ENTITY_QUALIFICATION = "caqm_qualification";

    private final EntityDao qualificationDao = new EntityDao(ENTITY_QUALIFICATION);

    /**
     * 按 id 查询标准及其等级要求，查不到时返回 null
     */
    public DynamicObject queryQualiById(Long standardId) {
        return qualificationDao.queryOne("id,qualirequireentity", standardId);
    }
}
