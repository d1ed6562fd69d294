/*
 * Closes the certificate audit when approval leaves that step. The apply whose id equals the first
 * selected entity's id has its audit status set to done, and is saved inside the operation
 * transaction.
 */
package kd.tdc.caqm.opplugin.web.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;

/**
 * @Description: 资格证审计-离开（审批通过操作）
 */
public class CerAuditLeaveOp extends HRDataBaseOp {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(CerAuditCreateOp.class);

    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerAuditLeaveOp write actvchain applyid = " + applyId);
        // Only id and cerauditstatus are loaded; the DONE_AUDIT code then replaces whatever audit
        // status was stored, and updateOne writes just that change.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,cerauditstatus", applyId);
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);
    }

}
