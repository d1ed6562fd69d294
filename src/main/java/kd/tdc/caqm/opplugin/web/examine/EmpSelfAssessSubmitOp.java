/*
 * Submits employee self-assessments. After EmpSelfAssessStatusValidator has run, each entity in
 * the batch is marked as self-assessed with the done status and its overdue flag is cleared. Its
 * modification time and modifier are set to now and to the current user.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.EmpSelfAssessStatusValidator;

/**
 * @className: EmpSelfAssessSubmitOp
 * @description: 员工自评提交
 **/
public class EmpSelfAssessSubmitOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The status validator runs after the base class validators.
        e.addValidator(new EmpSelfAssessStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("isselfemp", "1");//是否自评 是
            dataEntity.set("selfassstatus", EmpSelfStatusEnum.EMPSELF_DONE.getNumber());//已自评
            dataEntity.set("isoverdue", "0");//是否过期，反选0
            dataEntity.set("modifytime", new Date());//修改时间
            // RequestContext supplies the id of the user running the operation.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());//修改人
        }
    }
}
