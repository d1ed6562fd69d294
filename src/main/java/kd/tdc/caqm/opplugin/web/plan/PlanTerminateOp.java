/*
 * Terminates schedule bills. The terminate validator runs, and an isopcancel option of "1" cancels
 * the operation. Otherwise, inside the transaction, each bill gets the stopped schedule status,
 * isrun "0", and the current user and time as modifier. Unlike the start operation, it neither
 * recounts applies nor writes the status field.
 */
package kd.tdc.caqm.opplugin.web.plan;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;
import kd.tdc.caqm.opplugin.validator.plan.PlanTerminateValidator;

/**
 * 排期终止更新
 */
public class PlanTerminateOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only the schedule status and run flag are added to the loaded keys, and the keys already
        // requested are kept.
        fieldKeys.addAll(Lists.newArrayList( "scdustatus", "isrun"));
        e.setFieldKeys(fieldKeys);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PlanTerminateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = getOption();
        // A missing variable falls back to null, which never matches "1", so only an explicit "1"
        // cancels.
        String isOpCancel = operateOption.getVariableValue("isopcancel",null);
        if (HRStringUtils.equals(isOpCancel,"1")) {
            //设置为取消操作
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntitys = e.getDataEntities();

        Date date = new Date();
        // The user id and the time are read once before the loop, so all bills in one batch share
        // the same modifier and modifytime.
        long currUserId = RequestContext.get().getCurrUserId();

        for (DynamicObject schBill : dataEntitys) {

            /*更新运行状态为未开启,对应排期为已终止*/
            schBill.set("scdustatus", ScheduleStatusEnum.HAS_STOP.getCode());
            schBill.set("isrun", "0");
            schBill.set("modifier", currUserId);
            schBill.set("modifytime", date);

        }
    }
}
