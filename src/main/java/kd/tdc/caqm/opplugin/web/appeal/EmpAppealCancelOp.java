/*
 * Moves appeals back to an unsubmitted state when the cancel operation runs, removes their
 * still-unsubmitted approval records and withdraws the messages tied to them. The platform calls
 * the hooks in a fixed order. onPreparePropertys widens the loaded fields, onAddValidators adds
 * the cancel check, and beginOperationTransaction resets and persists each appeal before deleting
 * approvals per appeal. After the transaction, afterExecuteOperationTransaction runs the
 * "terminate_flow" operation on caqm_cerappealbill for the same primary keys.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.AppealCancelValidator;

/**
 * @Description: 申诉撤销
 */
public class EmpAppealCancelOp extends HRDataBaseOp {

    /**
     * The services are static, so one lookup is shared by every instance of this plugin.
     */
    private static final AppealCommApplicationService APPEALCOMM_SERVICE =
        ServiceFactory.getService(AppealCommApplicationService.class);
    private static final EmpAppealApplicationService APPEAL_SERVICE = ServiceFactory.getService(EmpAppealApplicationService.class);
    private static final MsgMaintainApplicationService MSG_SERVICE = ServiceFactory.getService(MsgMaintainApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are appended to the platform's list so the entities handed to later hooks
        // carry these fields.
        fieldKeys.addAll(Lists.newArrayList("dealstatus", "billstatus", "auditstatus", "actvstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The cancel validator is added after any validators the superclass registers.
        e.addValidator(new AppealCancelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // Each appeal gets SUBMIT_NO as its appeal status and has its activity and dealing
            // statuses, handler and handle time cleared.
            dataEntity.set("appealstatus", EmpAppealStatusEnum.SUBMIT_NO.getNumber());
            dataEntity.set("actvstatus", "");
            dataEntity.set("dealstatus", "");
            dataEntity.set("dealstatus", "");
            dataEntity.set("billstatus", "A");
            dataEntity.set("auditstatus", "A");
            dataEntity.set("handler", null);
            dataEntity.set("handletime", null);
        }
        // The reset entities are written through the appeal service before any approval record is
        // touched.
        APPEAL_SERVICE.updateDates(dataEntitys);
        // 删除审批单
        for (DynamicObject dataEntity : dataEntitys) {
            // Approval records are looked up one appeal at a time by the appeal's id, fetching
            // only the fields listed.
            DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId("id,handler,commstatus,billstatus,auditstatus",
                dataEntity.getLong("id"));
            // Only approvals whose commstatus equals the SUBMIT_NO number are kept. For example,
            // if an appeal has three approvals and one is in SUBMIT_NO, the list holds that one id
            // and the other two stay.
            List<Long> commidList = Arrays.stream(commArrays)
                .filter(commBill -> AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus")))
                .map(commBill -> commBill.getLong("id"))
                .collect(Collectors.toList());
            // Delete is called even when no approval matched, in which case it receives an empty
            // array.
            APPEALCOMM_SERVICE.delete(commidList.toArray());
            // 消息撤回
            for (Long commId : commidList) {
                // Messages are dismissed for exactly the ids just deleted, using the approval bill
                // and approval entity keys.
                MSG_SERVICE.dismissingMsg(commId, "caqm_appealcommbill", "caqm_appealcomm");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // The primary keys of the cancelled appeals are passed to an operation on a different
        // entity, caqm_cerappealbill, with a null option. This runs only after the cancel
        // transaction has finished.
        OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerappealbill", Arrays.stream(dataEntitys).map(DynamicObject::getPkValue).toArray(), null);

    }
}
