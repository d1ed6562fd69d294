/*
 * Approves audit bills. Inside the transaction, each bill is stamped examined with a pass result,
 * closed, cleared of overdue, and given the reviewer and modifier, and the apply dates are then
 * updated in one batch call. After the transaction, the workflow tasks named by the bills'
 * instance ids are consented in one batch.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamResultEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

/**
 * 审核单-审核通过
 */
public class QualPassBillOp extends HRDataBaseOp {

    /**
     * Both services are resolved through ServiceFactory when each plugin instance is created.
     */
    private final ActvGenerateExtService ACTV_EXTSERVICE = (ActvGenerateExtService) ServiceFactory.getService(ActvGenerateExtService.class);
    private final QualApplicationService QUAL_SERVICE = (QualApplicationService) ServiceFactory.getService(QualApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads the fields written below, plus instanceid, which is read only after the
        // transaction.
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "qualhandletime", "instanceid", "qualresult", "qualstatus",
                "qualopinion", "qualrejectreason", "billstatus", "auditstatus", "isoverdue", "modifytime", "modifier"));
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
        final OperateOption operateOption = getOption();
        // One timestamp serves both qualhandletime and modifytime for every bill, so the two
        // fields match across the batch.
        final Date date = new Date();
        for (final DynamicObject dataEntity : dataEntities) {
            //单据保存给单据状态及审批状态赋值
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_PASS.getNumber());
            dataEntity.set("billstatus", "C");
            dataEntity.set("auditstatus", "C");
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
        //更新申请单提交日期
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty array returns before any consent call is made.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        List<Long> instanceId = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            instanceId.add(dataEntity.getLong("instanceid"));
        }
        // Each bill adds its instance id in order, duplicates included, and one batch call
        // consents them all.
        ACTV_EXTSERVICE.batchConsentTask(instanceId);
    }
}
