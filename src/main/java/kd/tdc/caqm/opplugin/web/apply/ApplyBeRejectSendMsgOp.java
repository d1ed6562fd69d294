/*
 * Notifies the submitter when an application is sent back, then clears the submission marks. For
 * each bill the submitter id is read first, and the actvchain string is split on "->". A template
 * message is sent for each of the two known bill types found in that chain. After that, submiter
 * and submittime are nulled, the overdue flag is reset, the modify stamp is set, and the bill is
 * saved through updateOne.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Arrays;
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
 * 认证申请单被打回后，发送消息
 *
 */
public class ApplyBeRejectSendMsgOp extends HRDataBaseOp {

    private static final MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);

    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("actvchain", "person.id", "submiter", "submittime",
                "isoverdue", "modifytime", "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // 认证人员申请的id和申请人id
            long billId = dataEntity.getLong("id");
            // Must be read before submiter is set to null further down, otherwise the recipient of
            // the messages would be lost.
            long applySubmiter = dataEntity.getLong("submiter.id");

            // 发送消息给认证申请的提交人
            String actvChain = dataEntity.getString("actvchain");
            // Example: "caqm_empapplybill->caqm_cerapplybill" splits into two entries, so both
            // messages go to the same submitter. Matching is on whole entries, so a key embedded
            // in a longer entry does not count.
            String[] splitChain = actvChain.split("->");
            List<String> chainList = Arrays.asList(splitChain);

            if (chainList.contains("caqm_cerapplybill")) {
                // 认证申请单 被审核退回
                MESSAGE_SERVICE.sendTemplateMessage(billId, applySubmiter,
                        "caqm_cerapplybill", "caqm_qualexamine_hrreject");
            }
            if (chainList.contains("caqm_empapplybill")) {
                // 被认证申请单 被审核退回
                MESSAGE_SERVICE.sendTemplateMessage(billId, applySubmiter,
                        "caqm_empapplybill", "caqm_qualexamine_empapplyreject");
            }
            // 将标记的提交人 清空, 方便多次流程处理
            dataEntity.set("submiter", null);
            dataEntity.set("submittime", null);
            // 逾期标识设置为否
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // Persists the cleared fields with one updateOne call per entity inside the operation
            // transaction.
            APPLY_SERVICE.updateOne(dataEntity);
        }
    }
}
