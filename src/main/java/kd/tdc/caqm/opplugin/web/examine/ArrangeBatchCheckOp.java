/*
 * Attaches the batch-check validator, built with a null argument, to the confirm operation after
 * the base class's validators.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeBatchCheckValidator;

/**
 * 组织批量操作-确认
 *
 */
public class ArrangeBatchCheckOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeBatchCheckValidator(null));
    }
}
