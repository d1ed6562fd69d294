/*
 * Runs QualExamineValidator against the selected records without changing any data; qualstatus is
 * the only extra field loaded, and no transaction hook is defined.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

public class QualValidateOp extends HRDataBaseOp {

    public QualValidateOp() {
    }

    /**
     * Adds only qualstatus to the loaded fields.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
            "qualstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineValidator());
    }
}
