/*
 * Marks an apply as entering certificate audit when the audit is created. At the start of the
 * operation transaction, the first selected entity's id is used as the apply id. The apply is
 * loaded with only its chain and status fields. The audit flow bill is added as a node to its
 * activity chain, both statuses are set, and the apply is saved in one update.
 */
package kd.tdc.caqm.opplugin.web.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;

/**
 * @Description: 资格证审计-新建
 */
public class CerAuditCreateOp extends HRDataBaseOp {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(CerAuditCreateOp.class);

    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity is read, so the operation acts on one apply whose id equals that
        // entity's id.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerAuditCreateOp write actvchain applyid = " + applyId);
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,actvchain,actvstatus,cerauditstatus", applyId);
        // ActvUtils.addNode returns the chain string with the caqm_cerauditflowbill node added,
        // and that string replaces the stored chain.
        String actvChain = ActvUtils.addNode(applyInfo.getString("actvchain"), "caqm_cerauditflowbill");
        applyInfo.set("actvchain", actvChain);
        // Activity status and audit status are set together so the apply shows the certificate
        // audit as pending; the single updateOne call writes all three changes.
        applyInfo.set("actvstatus", ActvStatusEnum.CER_RESAUDIT.getNumber());
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.TO_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);
    }

}
