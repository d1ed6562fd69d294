/*
 * Copies the caller's exam opinion, status and result onto each selected record after
 * QualExamineValidator has run. beginOperationTransaction reads the qualopinion, qualstatus and
 * qualresult option variables and writes them unchanged to every record. No handler, timestamp or
 * activity service is involved.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

public class QualSaveOp extends HRDataBaseOp {


    public QualSaveOp() {
    }

    /**
     * Only the four exam fields are loaded, and beginOperationTransaction writes three of them.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
            "qualresult",
            "qualstatus",
            "qualopinion",
            "qualrejectreason"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = this.getOption();
        // The values come straight from the operate option, so every record in a batch receives
        // the same three values.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualstatus", operateOption.getVariableValue("qualstatus"));
            dataEntity.set("qualresult", operateOption.getVariableValue("qualresult"));
        }
    }

}
