/*
 * Deletes certification applications once two validators and the optional isopcancel flag allow
 * it. Inside the transaction, the cerstatus of each selected bill is emptied, and the bills are
 * saved through the application service.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ApplyDeleteValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsSelfSubmitValidator;

/**
 * 删除
 *
 */
public class ApplyDeleteOp extends HRDataBaseOp {

    public static final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // cerstatus and isempcer are added to the loaded fields, so the entities reaching this
        // plugin carry them.
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        OperateOption operateOption = this.getOption();
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        // An isopcancel value of exactly "1" cancels the operation before the transaction. A null
        // or any other value lets it run.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // ApplyDeleteValidator and ApplyIsSelfSubmitValidator are added after the validators from
        // HRDataBaseOp.
        e.addValidator(new ApplyDeleteValidator());
        e.addValidator(new ApplyIsSelfSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // cerstatus is set to the empty string on every selected bill. The whole array is then
            // saved in one updateApplyDates call.
            dataEntity.set("cerstatus", "");
        }
        APPLY_SERVICE.updateApplyDates(dataEntitys);
    }
}
