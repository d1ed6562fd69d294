/*
 * Prepares the start of an exam arrangement. It widens the fields loaded for each entity to
 * include status, group, examiner, reviewer, apply, plan, org, handler and time fields. It then
 * registers the start validator after the base class's validators.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeStartValidator;

/**
 * @Description: 考试安排-准备开始属性和校验器
 */
public class ArrangePreStartOp extends HRDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The keys are appended to the list already requested rather than replacing it.
        fieldKeys.addAll(
                Lists.newArrayList("id", "billno", "person", "examinestatus", "cergroup", "examer", "resoer", "cerapply.id",
                        "cerapply.person", "cerplan",
                        "org", "actvid", "instanceid", "createtime", "handler",
                        "handletime"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeStartValidator());
    }
}
