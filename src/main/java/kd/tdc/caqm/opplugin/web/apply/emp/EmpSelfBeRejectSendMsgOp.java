/*
 * Runs when an employee self-assessment is sent back. For each operated bill it sends a template
 * message to the bill's person. It then sets isoverdue to "0" and stamps the current user and time
 * as modifier. The fields it reads and writes are requested in onPreparePropertys so they are
 * present on the entities.
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * 员工自评打回-发送消息
 */
public class EmpSelfBeRejectSendMsgOp extends HRDataBaseOp {
    private static final MessageService MESSAGE_SERVICE= (MessageService) ServiceFactory.getService(MessageService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                        "actvchain",
                        "person.id",
                        "submiter.id",
                        "isoverdue",
                        "modifytime",
                        "modifier")
        );
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            long billId = dataEntity.getLong("id");
            // The id is read through the "person.id" path, which is loaded by onPreparePropertys.
            long personId = dataEntity.getLong("person.id");
            // One message per bill, sent before that bill's fields are changed, using the
            // "caqm_empselfassess" / "caqm_qualexamine_empselfreject" template pair.
            MESSAGE_SERVICE.sendTemplateMessageWithPersonId(billId, personId, "caqm_empselfassess", "caqm_qualexamine_empselfreject");
            // 清空逾期状态
            dataEntity.set("isoverdue", "0");
            // Modify time and modifier are stamped on each bill alongside the cleared overdue
            // flag.
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

}
