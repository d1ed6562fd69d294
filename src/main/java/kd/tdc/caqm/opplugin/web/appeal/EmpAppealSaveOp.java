/*
 * Saves appeals after AppealStatusValidator checks them, then at transaction start sets each one
 * back to SUBMIT_NO and stamps the current user and time as modifier.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.AppealStatusValidator;

/**
 * @Description: 申诉单-保存
 */
public class EmpAppealSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // Every save sets SUBMIT_NO, whatever status the record held before.
            dataEntity.set("appealstatus", EmpAppealStatusEnum.SUBMIT_NO.getNumber());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // A new Date is created per entity, so timestamps within one batch may differ
            // slightly.
            dataEntity.set("modifytime", new Date());
        }
    }
}
