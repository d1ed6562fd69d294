/*
 * Adds the score validator and then the option validator to the save operation, after whatever
 * validators the base class registers.
 */
package kd.tdc.caqm.opplugin.web.assessform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.assessform.AssessFormOptionValidator;
import kd.tdc.caqm.opplugin.validator.assessform.AssessFormScoreValidator;

/**
 * 资格证考核表单 保存服务
 *
 */
public class AssessFormSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssessFormScoreValidator());
        e.addValidator(new AssessFormOptionValidator());
    }
}
