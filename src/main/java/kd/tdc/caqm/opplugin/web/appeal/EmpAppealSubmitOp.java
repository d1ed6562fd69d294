/*
 * Submits appeals by loading the extra fields the operation needs and running both the status
 * validator and the result validator. At transaction start each appeal is set to APPEAL_IN,
 * stamped with submit and modify times, and given the APPEAL_DEAL activity status and the
 * SUBMIT_NO dealing status. The appeal cancel operation later clears the activity and dealing
 * statuses again.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.AppealStatusValidator;
import kd.tdc.caqm.opplugin.validator.appeal.CerResultValidator;

/**
 * @Description: 申诉单-提交
 */
public class EmpAppealSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added so the entities reaching the transaction hook carry them.
        fieldKeys.addAll(Lists.newArrayList("dealstatus", "appealtime", "cerapply"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealStatusValidator());
        // Two validators run here: the status validator also used by save, and CerResultValidator.
        e.addValidator(new CerResultValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // A single Date is shared, so appealtime equals modifytime and every appeal in the batch
        // gets the same stamp.
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("appealstatus", EmpAppealStatusEnum.APPEAL_IN.getNumber());
            dataEntity.set("appealtime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", date);
            // The activity status and dealing status come from separate enums and are set together
            // on submit.
            dataEntity.set("actvstatus", AppealActvStatusEnum.APPEAL_DEAL.getNumber());
            dataEntity.set("dealstatus", AppealDealStatusEnum.SUBMIT_NO.getNumber());
        }
    }

}
