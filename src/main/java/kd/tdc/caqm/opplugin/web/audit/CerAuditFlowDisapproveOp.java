/*
 * Handles a rejected certificate audit in the workflow. The first selected entity's id names the
 * apply, which is loaded with the fields the status update and the messages need. It is passed to
 * setApplyDisapproveStatus and then used to notify people. The applicant always gets a template
 * message, while the applicant's supervisor is messaged only when the HR lookup finds one. An
 * empty apply ends the run before any status change or message.
 */
package kd.tdc.caqm.opplugin.web.audit;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * @Description: 资格证审计-审批不通过-流程操作
 */
public class CerAuditFlowDisapproveOp extends HRDataBaseOp {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(CerAuditFlowDisapproveOp.class);

    private final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    private final static HrpiService HRPI_SERVICE = (HrpiService) ServiceFactory.getService(HrpiService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        long applyId = dataEntities[0].getLong("id");
        DynamicObject applyInfo = APPLY_SERVICE
            .queryApplyById("id,companyhis,adminorghis,positionhis,billno,person," + "person.id,supervisor.id,cerauditresult,cerstatus,cerauditstatus,actvstatus,cerresult,isoverdue", applyId);
        // An empty result skips both the status update and the notifications, and the operation
        // finishes without error.
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
            return;
        }
        APPLY_SERVICE.setApplyDisapproveStatus(applyInfo);
        sendMessage(applyInfo);

    }

    /**
     * 资格申请单发消息
     *
     * @param applyInfo
     */
    private void sendMessage(DynamicObject applyInfo) {
        // 发送消息
        //（1）给MB.申请人发提示
        Long applicantPersonId = applyInfo.getDynamicObject("person").getLong("id");
        MESSAGE_SERVICE.sendTemplateMessageWithPersonId(applyInfo.getLong("id"), applicantPersonId, "caqm_empapplybill", "caqm_auditdisapprove_person");
        //（2）给MB. 申请人的上级发提示
        long personId = applyInfo.getLong("person.id");
        // 调取服务getSupervisor，通过personId获取主管的personId
        Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
        if (!supervisorMap.isEmpty()) {
            // The supervisor's person id is turned into user ids, and the no-button message goes
            // to all of them under caqm_cerapplybill rather than the caqm_empapplybill entity used
            // for the applicant.
            long superiorPersonId = (Long) supervisorMap.get("person.id");
            List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyInfo.getLong("id"), superiorIds, "caqm_cerapplybill", "caqm_auditdisapprove_superior");
        }
    }

}
