/*
 * Rejects audit bills in a qualification review. Inside the transaction, each bill is closed as
 * examined with a no-pass result, its certificate status is set to terminated, and the reviewer
 * and terminator are stamped. Apply dates are then updated for the whole batch. After the
 * transaction it notifies the applicant and, when one is found, the applicant's supervisor.
 * Finally it terminates the workflow tasks named by the bills' instance ids.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

/**
 * 审核单-审核不通过
 */
public class QualNoPassBillOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(QualNoPassBillOp.class);

    /**
     * Instance fields are resolved through ServiceFactory when the plugin is created. The message
     * service is static, so it is resolved once for the class and shared by every instance.
     */
    private final ActvGenerateExtService ACTV_EXTSERVICE = (ActvGenerateExtService) ServiceFactory.getService(ActvGenerateExtService.class);
    private static final MessageService MESSAGE_SERVICE = (MessageService) ServiceFactory.getService(MessageService.class);
    private final HrpiService HRPI_SERVICE = (HrpiService) ServiceFactory.getService(HrpiService.class);
    private final QualApplicationService QUAL_SERVICE = (QualApplicationService) ServiceFactory.getService(QualApplicationService.class);
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Requests the fields written in the transaction, plus instanceid and person.id, which are
        // read after it.
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "terreason", "cerstatus", "billstatus", "qualhandletime", "cerstatus",
                "instanceid", "qualresult", "qualstatus", "qualopinion", "qualrejectreason", "person.id", "supervisor.id",
                "terminater", "terminatetime", "billstatus", "auditstatus", "actvchain", "submiter.id"));
        e.setFieldKeys(fieldKeys);
    }

    /*添加校验器*/
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //批量提交任务时验证对应的任务实例id
        e.addValidator(new QualExamineBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        final DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = getOption();
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            //单据保存给单据状态及审批状态赋值
            dataEntity.set("billstatus", "A");
            // The option variable qualopinion fills both terreason and qualopinion, so the
            // termination reason always equals the review opinion text.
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
        // An empty array returns early, so no message is sent and no task is terminated.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        List<Long> instanceId = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities){
            //设置提醒消息
            long pkId = dataEntity.getLong("id");
            // Instance ids are collected in entity order during the same pass. The list is not
            // deduplicated, so bills sharing an instance pass it more than once.
            instanceId.add(dataEntity.getLong("instanceid"));
            long personId = dataEntity.getLong("person.id");
            // The applicant's person id is mapped to user ids of type "person". The message uses
            // the employee apply bill template and is keyed by the bill id.
            List<Long> userIds = HRPI_SERVICE.getUserIdFromPersonId(personId, "person");
            MESSAGE_SERVICE.sendTemplateMessage(pkId, userIds,
                    "caqm_empapplybill","caqm_qualexamine_empdisapprove");
            //发部门部门负责人
            Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
            // An empty supervisor map skips the leader message. Otherwise its person.id value is
            // unboxed as a long, so it must hold a Long, and the leader gets a message without
            // buttons on the qualexamine template.
            if (!supervisorMap.isEmpty()) {
                long superiorPersonId = (long) supervisorMap.get("person.id");
                List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
                MESSAGE_SERVICE.sendTemplateMessageNoBtn(pkId, superiorIds,
                        "caqm_qualexamine","caqm_qualexamine_leaddisapprove");
            }
        }
        List<Object> billList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // A single batch call terminates the tasks after the notification loop has finished for
        // every bill.
        ACTV_EXTSERVICE.batchTerminateTask(instanceId);
    }
}
