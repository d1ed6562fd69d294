/*
 * Saves appeal exam bills. AppealExamStatusValidator is registered to check them, and inside the
 * transaction each bill's modifier and modifytime are set to the current user and the current
 * time.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealExamStatusValidator;

/**
 * 申诉测评保存事件
 *
 */
public class AppealExamSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators run first, then the exam status check.
        super.onAddValidators(e);
        // 校验认证测评状态
        e.addValidator(new AppealExamStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // 更新修改人和修改时间
        for(DynamicObject dataEntity : dataEntitys ){
            // Each entity gets its own new Date(), so times within one batch can differ by
            // milliseconds.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime",new Date());
        }

    }
}
