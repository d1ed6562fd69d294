/*
 * Save operation for resolution bills that adds ResoStatusValidator after the base class
 * validators and does nothing more.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ResoStatusValidator;

public class ResolutionSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ResoStatusValidator());
    }
}
