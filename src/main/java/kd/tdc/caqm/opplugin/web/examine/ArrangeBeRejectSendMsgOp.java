/*
 * Handles a rejected exam arrangement. For each selected apply, the overdue state is updated
 * first. Its arrangement record is then looked up, and every arrangement handler receives a
 * rejection template message tied to that arrangement. Extra fields are requested up front so the
 * entities carry the activity chain, person and submitter. An apply with no arrangement is logged
 * and skipped after its overdue update.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;

/**
 * @Description: 考试安排-驳回-发送消息
 */
public class ArrangeBeRejectSendMsgOp extends HRDataBaseOp {

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(ArrangeBeRejectSendMsgOp.class);

    private static final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    private static final ArrangeApplicationService APPLYARR_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * Adds actvchain, person.id and submiter.id to the fields loaded for each entity; the list is
     * extended, not replaced.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("actvchain", "person.id", "submiter.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            long billId = dataEntity.getLong("id");
            // 更新申请的过期状态
            APPLY_SERVICE.updateIsOverDue(billId);
            // The arrangement is found through the apply id, and only its id and multi-valued
            // handlers are loaded.
            DynamicObject arrangeInfo = APPLYARR_SERVICE.queryByApplyId("id,arrangehandlers", billId);
            if (HRObjectUtils.isEmpty(arrangeInfo)) {
                logger.info(MessageFormat.format("ArrangeBeRejectSendMsgOp--beginOperationTransaction-- arrangeInfo is null,applyId = {0}", billId));
                // Moving on here keeps one apply without an arrangement from stopping messages for
                // the rest.
                continue;
            }
            DynamicObjectCollection arrangeHandlers = arrangeInfo.getDynamicObjectCollection("arrangehandlers");
            arrangeHandlers.forEach(arrangeHandler -> {
                // A null handler row maps to id 0 and a message is still sent with that id;
                // otherwise the id comes from the row's fbasedataid base data.
                long mulHandlerId = arrangeHandler == null ? 0L : arrangeHandler.getDynamicObject("fbasedataid").getLong("id");
                MESSAGE_SERVICE.sendTemplateMessage(arrangeInfo.getLong("id"), mulHandlerId, "caqm_examschedule",
                        "caqm_qualexamine_arrangereject");
            });
        }
    }

}
