/*
 * Starts schedule bills. It loads the fields it reads and writes, registers the start validator,
 * and lets the caller cancel through an option variable. Inside the transaction it marks each bill
 * started and running. Before the status change it refreshes the bill's apply count through the
 * certificate-apply query helper, keyed by the bill id.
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
import kd.tdc.caqm.bussiness.queryservice.cerapply.CerApplyQueryHelper;
import kd.tdc.caqm.opplugin.validator.plan.PlanStartValidator;

/**
 * 排期开启更新
 */
public class PlanStartOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The status, run flag, apply count and entry fields are added to the keys the framework
        // loads, and any keys already requested are kept.
        fieldKeys.addAll(Lists.newArrayList("scdustatus", "isrun", "applynumber", "cerstandardentry.cerstand", "adminorgentry"));
        e.setFieldKeys(fieldKeys);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PlanStartValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        OperateOption operateOption = getOption();
        // The operation is cancelled when the option variable isopcancel is "1". A missing
        // variable falls back to null, which does not match "1", so the operation goes on.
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

        for (DynamicObject schBill : dataEntitys) {

            //更新申请数

            int applyBillNum = CerApplyQueryHelper.countApplyBySchedule(schBill.getLong("id"));

            // Only a positive count replaces applynumber: 3 matching applies store 3, while a
            // count of 0 leaves the loaded value as it was instead of zeroing it.
            if(applyBillNum > 0){
                schBill.set("applynumber",applyBillNum);
            }

            /*更新运行状态为开启,对应排期为已开启*/
            schBill.set("scdustatus", ScheduleStatusEnum.HAS_START.getCode());
            // The run flag is stored as the string "1", and the terminate operation writes "0" to
            // the same field.
            schBill.set("isrun", "1");
            schBill.set("status", "C");
            schBill.set("modifier", RequestContext.get().getCurrUserId());
            schBill.set("modifytime", date);
        }
    }
}
