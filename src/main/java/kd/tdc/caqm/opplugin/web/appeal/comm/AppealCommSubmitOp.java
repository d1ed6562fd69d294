/*
 * Submits approval records by loading commstatus, running the approval status validator and, at
 * transaction start, marking each record APPEAL_DONE with a handle time and modifier stamp. Once a
 * record is submitted here, it no longer matches the SUBMIT_NO filter in the appeal cancel
 * operation, so cancelling its appeal leaves it in place.
 */
package kd.tdc.caqm.opplugin.web.appeal.comm;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.comm.AppealCommStatusValidator;

/**
 * @Description: 申诉审批单-提交
 */
public class AppealCommSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("commstatus"));
        e.setFieldKeys(fieldKeys);
    }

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
            // APPEAL_DONE replaces whatever commstatus the record loaded with.
            dataEntity.set("commstatus", AppealCommStatusEnum.APPEAL_DONE.getNumber());
            // The handle time and modify time come from two separate Date calls, so they can
            // differ by a few milliseconds.
            dataEntity.set("handletime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", new Date());
        }
    }
}
