/*
 * Rejects qualification-exam records and then rejects their linked activity tasks. The steps
 * mirror QualRejectBillOp, with three differences. It uses QualExamineValidator, it leaves
 * billstatus and auditstatus unchanged, and it makes no per-record overdue service call.
 * beforeExecuteOperationTransaction cancels the run when the option variable isopcancel is "1".
 * Inside the transaction, beginOperationTransaction clears the exam status and result, stamps
 * handler and times, removes the caqm_qualexamine node from actvchain and dismisses its messages
 * for each record, then passes the batch to updateApplyDates. After the transaction, the records'
 * instanceid values go to ActvGenerateExtService.batchRejectTask.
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
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

public class QualRejectOp extends HRDataBaseOp {

    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private final QualApplicationService QUAL_SERVICE = ServiceFactory.getService(QualApplicationService.class);

    /**
     * Static and shared by all instances of this plugin class, unlike the two instance fields
     * above.
     */
    private static final MsgMaintainApplicationService MSG_SERVICE =
        ServiceFactory.getService(MsgMaintainApplicationService.class);

    public QualRejectOp() {
    }

    /**
     * Any key read or set in the hooks below, such as actvchain and instanceid, has to be in this
     * list.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
            "qualhandler",
            "qualhandletime",
            "billstatus",
            "instanceid",
            "qualresult",
            "qualstatus",
            "qualopinion",
            "qualrejectreason",
            "billstatus",
            "supervisor.id",
            "person.id",
            "actvchain",
            "submiter.id",
            "creator.id",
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
        // Only the string "1" cancels; a missing variable falls back to null and the operation
        // continues.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before any field is touched or service called.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        OperateOption operateOption = this.getOption();
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            long billId = dataEntity.getLong("id");
            // When the caller sends no qualopinion, the record keeps the reject reason it was
            // loaded with, whereas QualRejectBillOp writes it on every call.
            if (operateOption.containsVariable("qualopinion")) {
                dataEntity.set("qualrejectreason", operateOption.getVariableValue("qualopinion"));
            }
            // Empty strings clear the exam outcome, so the record carries neither status nor
            // result after rejection.
            dataEntity.set("qualstatus", "");
            dataEntity.set("qualresult", "");
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            String chain = dataEntity.getString("actvchain");
            // A null or empty chain is skipped; otherwise the new string from delNode must be
            // written back with set.
            if (!HRStringUtils.isEmpty(chain)) {
                chain = ActvUtils.delNode(chain, "caqm_qualexamine");
                dataEntity.set("actvchain", chain);
            }
            // Called once per record inside the loop and keyed by the bill id read above.
            MSG_SERVICE.dismissingMsg(billId, "caqm_qualexamine",
                "caqm_qualexamine");
        }
        // Receives the whole batch once, after each record has its new values in memory.
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no records there are no instance ids, so the activity service is not called.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Sized to the batch; one instanceid per record, in record order.
        List<Long> instanceId = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            instanceId.add(dataEntity.getLong("instanceid"));
        }
        ACTV_EXTSERVICE.batchRejectTask(instanceId);
    }
}
