/*
 * Runs QualExamineBillValidator against the selected bills without changing any data; the only
 * extra field loaded is qualstatus, and no transaction hook is defined.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

public class QualValidateBillOp extends HRDataBaseOp {

    public QualValidateBillOp() {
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
        e.addValidator(new QualExamineBillValidator());
    }
}
