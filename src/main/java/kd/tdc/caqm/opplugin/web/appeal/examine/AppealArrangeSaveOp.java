/*
 * Saves appeal arrangements. AppealArrangeStatusValidator is registered before the transaction,
 * and then each arrangement's header fields are filled in. Within the transaction, the first
 * resolution entry row supplies the header's resolver person type and employee. The modifier is
 * set to the current user and the modify time to now, on every save.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * @描述:申诉安排单保存
 */
public class AppealArrangeSaveOp extends HRDataBaseOp {

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealArrangeStatusValidator());

    }

    // 执行事务前
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntitys = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            DynamicObjectCollection resoEntry = dataEntity.getDynamicObjectCollection("resoentry");
            // Only the first resolution row is used, and any later rows are ignored; with no rows,
            // the header resolver fields keep their current values.
            if (!CollectionUtils.isEmpty(resoEntry)) {
                dataEntity.set("cttresoer", resoEntry.get(0).getLong("resoctteeper.id"));
                dataEntity.set("empresoer", resoEntry.get(0).getLong("resoemployee.id"));
            }
            // The modifier and time are set on every saved arrangement, whether or not a
            // resolution row exists.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", new Date());
        }
    }

}
