/*
 * Rejects qualification reviews, with a cancel hook: an isopcancel option of "1" stops the
 * operation before its transaction. Inside the transaction, each review is closed as examined with
 * a no-pass result, its certificate status is set to terminated, and the reviewer and terminator
 * are stamped. Apply dates are then updated for the batch. After the transaction the applicant
 * and, when one is found, the supervisor are notified. Then the workflow tasks named by the
 * instance ids are terminated in one call.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamResultEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

/**
 * 资质评审-审核不通过
 */
public class QualNoPassOp extends HRDataBaseOp {

    /**
     * Instance fields are resolved through ServiceFactory when the plugin is created. The static
     * message service is resolved once for the class and shared by every instance.
     */
    private final ActvGenerateExtService ACTV_EXTSERVICE = (ActvGenerateExtService) ServiceFactory.getService(ActvGenerateExtService.class);
    private static final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    private final HrpiService HRPI_SERVICE = (HrpiService) ServiceFactory.getService(HrpiService.class);
    private final QualApplicationService QUAL_SERVICE = (QualApplicationService) ServiceFactory.getService(QualApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Besides the stamped fields and the ids read after the transaction, the company, admin
        // org and position history fields are loaded. The audit-bill reject variant does not
        // request these.
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "terreason", "cerstatus", "billstatus", "qualhandletime", "cerstatus",
                "instanceid", "qualresult", "qualstatus", "qualopinion", "qualrejectreason", "person.id", "supervisor.id",
                "terminater", "terminatetime", "companyhis", "adminorghis", "positionhis", "billstatus", "auditstatus",
                "actvchain", "submiter.id"));
        e.setFieldKeys(fieldKeys);
    }

    /*添加校验器*/
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //批量提交任务时验证对应的任务实例id
        e.addValidator(new QualExamineValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        OperateOption operateOption = getOption();
        // A missing variable falls back to null, which never matches "1", so only an explicit "1"
        // cancels the operation.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            //设置为取消操作
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        final OperateOption operateOption = getOption();
        final Date date = new Date();
        for (final DynamicObject dataEntity : dataEntities) {
            //单据保存给单据状态及审批状态赋值
            dataEntity.set("billstatus", "A");
            // The option variable qualopinion fills both terreason and qualopinion, so the
            // termination reason always equals the opinion text.
            dataEntity.set("terreason", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("cerstatus", CerStatusEnum.CER_TERMINATE.getNumber());
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_NOPASS.getNumber());
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("billstatus", "C");
            dataEntity.set("auditstatus", "C");
            dataEntity.set("terminater", RequestContext.get().getCurrUserId());
            dataEntity.set("terminatetime", date);
            //设置履历信息
            CommUtils.setPersonHisMsg(dataEntity);
            //设置申请单逾期状态为否
            APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("id"));
        }
        //更新申请单提交日期
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty array returns early, so neither messages nor task termination happen.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (final DynamicObject dataEntity : dataEntities) {
            //设置提醒消息
            long pkId = dataEntity.getLong("id");
            long personId = dataEntity.getLong("person.id");
            List<Long> userIds = HRPI_SERVICE.getUserIdFromPersonId(personId, "person");
            MESSAGE_SERVICE.sendTemplateMessage(pkId, userIds,
                    "caqm_empapplybill","caqm_qualexamine_empdisapprove");
            //发部门部门负责人
            Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
            if (!supervisorMap.isEmpty()) {
                // An empty supervisor map skips the leader message. Otherwise person.id is unboxed
                // as a long, so it must hold a Long, and the leader gets a buttonless message on
                // the qualexamine template.
                long superiorPersonId = (long) supervisorMap.get("person.id");
                List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
                MESSAGE_SERVICE.sendTemplateMessageNoBtn(pkId, superiorIds,
                        "caqm_qualexamine","caqm_qualexamine_leaddisapprove");
            }
        }
        // Instance ids are gathered in a second pass after all messages are sent, in entity order
        // and without deduplication. They are then terminated in one batch call.
        List<Long> instanceId = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            instanceId.add(dataEntity.getLong("instanceid"));
        }
        ACTV_EXTSERVICE.batchTerminateTask(instanceId);
    }
}
