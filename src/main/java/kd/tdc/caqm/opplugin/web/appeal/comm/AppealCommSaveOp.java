/*
 * Saves approval records after AppealCommStatusValidator checks them, then stamps each one with
 * the current user and time as modifier. The approval status itself is left unchanged.
 */
package kd.tdc.caqm.opplugin.web.appeal.comm;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.comm.AppealCommStatusValidator;

/**
 * @Description: 申诉审批单-保存
 */
public class AppealCommSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealCommStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // A new Date is created per entity, so times within one batch may differ slightly.
            dataEntity.set("modifytime", new Date());
        }
    }
}
