/*
 * Validation-only operation for terminating through the business flow. It loads cerstatus and
 * registers TerminateProcessBillValidator after the base validators, and it adds no transaction
 * step of its own.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.apply.TerminateProcessBillValidator;

/**
 * 终止——业务流程校验操作插件
 */
public class ApplyTerminateBillVaidateOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // cerstatus is added to the loaded keys so that it is present on the entities the
        // validator receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //终止业务流程校验器
        e.addValidator(new TerminateProcessBillValidator());
    }
}
