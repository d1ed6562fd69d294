/*
 * Registers AppealArrListValidator, on top of the base validators, for the operation that starts
 * appeal arrangements from a list.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrListValidator;

/**
 * @描述:申诉安排开始操作
 */
public class AppealArrangeListStartOp extends HRDataBaseOp {

    /**
     * op添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealArrListValidator());
    }
}
