/*
 * Adds the "appeal" variant of the batch-arrangement check to the validators that the base HR
 * operation registers for this batch review operation.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeBatchCheckValidator;

/**
 * @描述:复核批量安排校验
 */
public class AppealArrangeBatchChecktOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeBatchCheckValidator("appeal"));
    }
}
