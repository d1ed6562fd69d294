/*
 * Save operation for examine bills. It loads the handler reference and its id, then runs
 * ExamineStatusValidator and ExamineHandlerValidator, in that order, after the base class
 * validators. The same pair of validators also guards submission of these bills.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ExamineHandlerValidator;
import kd.tdc.caqm.opplugin.validator.examine.ExamineStatusValidator;

public class ExamineSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "handler",
                "handler.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineStatusValidator());
        e.addValidator(new ExamineHandlerValidator());

    }
}
