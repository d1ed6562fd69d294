/*
 * Staging save for qualification arrangements that runs the base class validators and then
 * ArrangeSaveValidator, with no other processing.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeSaveValidator;

/**
 * @className: ArrangeSaveOp
 * @description: 资格能力安排暂存
 **/
public class ArrangeSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeSaveValidator());
    }
}
