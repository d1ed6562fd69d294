/*
 * Saves appeal resolution bills. AppealResoStatusValidator is registered, and inside the
 * transaction each bill's modifier and modifytime are set to the current user and time.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealResoStatusValidator;

/**
 *
 * 认证申诉处理页面保存事件
 *
 */
public class AppealResoSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The resolution status check is added after the base class validators.
        e.addValidator(new AppealResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntitys ){
            // The current request user is stamped on every bill in the batch, and each gets its
            // own new Date().
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime",new Date());
        }

    }
}
