/*
 * Sets schedule bills to not started when they are saved. The plan save validator is registered
 * first. Then, inside the operation transaction, each bill's schedule status, status flag,
 * modifier and modify time are overwritten before it is persisted.
 */
package kd.tdc.caqm.opplugin.web.plan;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;
import kd.tdc.caqm.opplugin.validator.plan.PlanSaveValidator;

/**
 * 排期方案保存
 *
 */
public class PlanSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The base class validators stay in place, and the plan save check is added alongside
        // them.
        e.addValidator(new PlanSaveValidator());
    }


    /*保存后排期状态为未开启*/
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntitys = e.getDataEntities();

        // One timestamp is taken before the loop, so every bill saved in the same batch gets the
        // same modifytime.
        Date date = new Date();

        for (DynamicObject schBill : dataEntitys) {

            /*设置排期状态为未开启*/
            schBill.set("scdustatus", ScheduleStatusEnum.NO_START.getCode());

            schBill.set("modifier", RequestContext.get().getCurrUserId());

            schBill.set("status", "C");

            schBill.set("modifytime", date);
        }
    }
}
