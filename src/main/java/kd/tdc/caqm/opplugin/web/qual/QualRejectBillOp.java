/*
 * Rejects qualification-exam bills and then rejects their linked activity tasks.
 * onPreparePropertys loads the fields the later hooks use, and onAddValidators attaches
 * QualExamineBillValidator. Inside the transaction, beginOperationTransaction works through each
 * bill. It sets billstatus and auditstatus to "A" and clears the exam status and result. It also
 * stores the caller's opinion as the reject reason, removes the caqm_qualexamine node from
 * actvchain, dismisses that node's messages and updates the overdue flag. The batch then goes to
 * QualApplicationService.updateApplyDates, and after the transaction each instanceid is passed to
 * ActvGenerateExtService.batchRejectTask.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

public class QualRejectBillOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(QualRejectBillOp.class);

    private final ActvGenerateExtService ACTV_EXTSERVICE = ServiceFactory.getService(ActvGenerateExtService.class);

    private final QualApplicationService QUAL_SERVICE = ServiceFactory.getService(QualApplicationService.class);

    /**
     * Static, so all instances of this plugin share it, unlike the instance-level services beside
     * it.
     */
    private static final MsgMaintainApplicationService MSG_SERVICE =
        ServiceFactory.getService(MsgMaintainApplicationService.class);

    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    public QualRejectBillOp() {
    }

    /**
     * actvchain and instanceid are read by later hooks, so they must stay in this list along with
     * every field that is set.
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
            "supervisor.id",
            "person.id",
            "actvchain",
            "submiter.id",
            "isoverdue",
            "modifytime",
            "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        LOGGER.info("kd.tdc.caqm.opplugin.web.qual.QualRejectBillOp.beginOperationTransaction");
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before any option is read or service called.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        OperateOption operateOption = this.getOption();
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // The bill id is read first because the message dismissal and overdue update below are
            // keyed by it, one call each per bill.
            long billId = dataEntity.getLong("id");
            dataEntity.set("billstatus", "A");
            dataEntity.set("auditstatus", "A");
            // The text arrives in the qualopinion option variable but is stored as the reject
            // reason; the qualopinion field is not written here.
            dataEntity.set("qualrejectreason", operateOption.getVariableValue("qualopinion"));
            // Status and result become empty strings instead of enum numbers, so the bill no
            // longer holds an exam outcome.
            dataEntity.set("qualstatus", "");
            dataEntity.set("qualresult", "");
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // A null or empty chain is left alone; otherwise the result of delNode for the
            // caqm_qualexamine node must be set back, because Java strings are not changed in
            // place.
            String chain = dataEntity.getString("actvchain");
            if (!HRStringUtils.isEmpty(chain)) {
                chain = ActvUtils.delNode(chain, "caqm_qualexamine");
                dataEntity.set("actvchain", chain);
            }
            // Runs inside the loop, so a batch of three bills makes three dismissals and three
            // overdue updates within the transaction.
            MSG_SERVICE.dismissingMsg(billId, "caqm_qualexamine",
                "caqm_qualexamine");
            APPLY_SERVICE.updateIsOverDue(billId);
        }
        // Called once after every bill in the batch has been updated in memory.
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch skips the activity call entirely.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        List<Long> instanceId = new ArrayList<>(10);
        // One instanceid per bill, in the order the bills were passed to the operation.
        for (DynamicObject dataEntity : dataEntities) {
            instanceId.add(dataEntity.getLong("instanceid"));
        }
        ACTV_EXTSERVICE.batchRejectTask(instanceId);
    }
}
