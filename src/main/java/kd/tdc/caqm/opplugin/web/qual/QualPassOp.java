/*
 * Marks each selected qualification-exam record as passed, then consents its linked activity task.
 * onPreparePropertys loads the fields the later hooks touch, and onAddValidators attaches
 * QualExamineValidator. beforeExecuteOperationTransaction cancels the run when the caller sets the
 * option variable isopcancel to "1". Inside the transaction, beginOperationTransaction stamps the
 * pass result, done status, handler and times on every record and passes the batch to
 * QualApplicationService.updateApplyDates. After the transaction, afterExecuteOperationTransaction
 * sends the records' instanceid values to ActvGenerateExtService.batchConsentTask.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamResultEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

public class QualPassOp extends HRDataBaseOp {

    /**
     * Obtained from ServiceFactory once per plugin instance and used only in
     * afterExecuteOperationTransaction.
     */
    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private final QualApplicationService QUAL_SERVICE = ServiceFactory.getService(QualApplicationService.class);

    public QualPassOp() {
    }

    /**
     * Later hooks read or write only keys listed here, such as instanceid read after the
     * transaction, so a new field used below must be added to this list too.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
            "qualhandler",
            "qualhandletime",
            "instanceid",
            "qualresult",
            "qualstatus",
            "qualopinion",
            "qualrejectreason",
            "billstatus",
            "auditstatus",
            "isoverdue",
            "modifytime",
            "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // A missing variable yields the null default and does not match, so only an explicit "1"
        // cancels the operation before any record is changed.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = this.getOption();
        // One Date is shared by the whole batch for qualhandletime, while modifytime below gets a
        // fresh Date per record.
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // The opinion comes from the caller's qualopinion option variable rather than from the
            // record itself.
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_PASS.getNumber());
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("billstatus", "C");
            dataEntity.set("auditstatus", "C");
            dataEntity.set("qualhandletime", date);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
        // Called once after the loop, so the service receives records that already carry the new
        // values.
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns without calling the activity service.
        if (ArrayUtils.isEmpty(dataEntities))
            return;
        // The list is sized to the batch and filled in record order, one instanceid per record.
        List<Long> instanceId = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            instanceId.add(dataEntity.getLong("instanceid"));
        }
        ACTV_EXTSERVICE.batchConsentTask(instanceId);
    }
}
