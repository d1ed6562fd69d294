/*
 * Adds no data changes, only checks: the operation gets the inherited validators, then the appeal
 * status validator, then CerResultValidator.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.CerResultValidator;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

public class AppealDealValidateOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 后端校验申述单接手状态
        e.addValidator(new AppealDealStatusValidator());
        // Added after the status validator, so both apply to the same operation.
        e.addValidator(new CerResultValidator());
    }
}
