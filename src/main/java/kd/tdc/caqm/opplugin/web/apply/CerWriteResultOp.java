/*
 * Records the outcome of a certification evidence step for an application, then refreshes its
 * message content after the transaction. Inside the transaction, only the first operated entity's
 * id is used. For that id a record is generated, the application is re-queried and its status is
 * updated. A result template message follows unless the operation key is "result_takes_effect".
 * After the transaction the application is loaded again with message fields and saved only if
 * CommBusinessLogic.getAndSetPcContentTag accepts it.
 */
package kd.tdc.caqm.opplugin.web.apply;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MessConfigApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

/**
 * 取证-更新状态
 */
public class CerWriteResultOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(CerWriteResultOp.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    private final RecordApplicationService RECORD_SERVICE = (RecordApplicationService) ServiceFactory.getService(RecordApplicationService.class);
    private static final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    private final ApplyApplicationService applyApplicationService = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    private final MessConfigApplicationService messConfigApplicationService = (MessConfigApplicationService) ServiceFactory.getService(MessConfigApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only index 0 is read, so other entities in a batch get no record or status update, and
        // an empty array throws ArrayIndexOutOfBoundsException here.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerWriteResultOp write result applyid = " + applyId);
        // 取证生成记录-落库信息
        RECORD_SERVICE.generate(applyId);
        // 更新取证申请表状态
        DynamicObject[] applyInfo = APPLY_SERVICE.querysApplyByFilter("id,person,cerresoluteresult,cerauditresult,actvstatus,cerresult,modifytime,modifier,currcerstand,currcerlevel,cerstand,cerlevel,cerplan,enabledate,cerstatus,disenabledate,companyhis,adminorghis,positionhis,isresultnotice", applyId);
        // A null or zero-length result skips the status update and the message, but the record
        // generated above remains.
        if (HRArrayUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyId));
            return;
        }
        // The modifier passed on comes from the operated entity, not from the freshly queried row.
        APPLY_SERVICE.setApplyApproveStatus(applyInfo[0], dataEntities[0].getLong("modifier.id"));
        // With key "result_takes_effect" the status is updated but no message is sent; every other
        // key sends one.
        if (!("result_takes_effect".equals(operationKey))) {
            this.sendMessage(applyInfo[0]);
        }
    }

    private void sendMessage(DynamicObject applyInfo) {
        Long personId = applyInfo.getDynamicObject("person").getLong("id");
        Object cerResoResult = applyInfo.get("cerresoluteresult");
        // The raw field value is compared with the PASS number, so any other value, null included,
        // selects the failure template pair "caqm_cerfailresult" / "caqm_result_disapprove".
        if (ResolutionResultEnum.PASS.getNumber().equals(cerResoResult)) {
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(applyInfo.getLong("id"), personId, "caqm_cersucceedresult", "caqm_result_approve");
        } else {
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(applyInfo.getLong("id"), personId, "caqm_cerfailresult", "caqm_result_disapprove");
        }
    }


    /**
     * Runs after the transaction and reloads the application with a different field list, covering
     * the message content, its tag and the image url.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] formsData = e.getDataEntities();
        Long applyId = formsData[0].getLong("id");
        // 申请单据主键id
        DynamicObject applyInfo = applyApplicationService.queryApplyById("id,billno,cerstand,cerlevel,enabledate,cerplan,cerresult,person.id,org,msgcontent,msgcontent_tag,imageurl", applyId);
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
            return;
        }
        // The update is written only when the helper returns true; on false the loaded object is
        // discarded unsaved.
        if(!CommBusinessLogic.getAndSetPcContentTag(applyInfo, "caqm_cerapplybill")){
            return;
        }
        applyApplicationService.updateOne(applyInfo);
    }
}
