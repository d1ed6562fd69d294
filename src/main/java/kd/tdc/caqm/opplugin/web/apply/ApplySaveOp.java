/*
 * Save operation plug-in for the qualification apply bill. It adds cerstatus and isempcer to the
 * loaded fields and registers the status and employee-certificate validators after the base
 * validators. Inside the save transaction it writes "0" into isempcer on every bill of the batch
 * before the platform persists it.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsEmpValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 * 资格申请单保存操作
 */
public class ApplySaveOp extends HRDataBaseOp {
    private final QualificationApplicationService QUAL_SERVICE = ServiceFactory.getService(QualificationApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The platform's list is extended rather than replaced, so keys loaded by the base class
        // stay in place. isempcer must be loaded here because the transaction step writes it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus",
                "isempcer"
        ));
        e.setFieldKeys(fieldKeys);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators are registered first, and the two added here run after them.
        super.onAddValidators(e);
        e.addValidator(new ApplyStatusValidator());//增加数据状态是否可修改校验器
        // 员工是否有资格证校验
        e.addValidator(new ApplyIsEmpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // A null or empty batch ends here, and nothing is written.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // Every save resets isempcer to "0", and submit sets it to "1".
            dataEntity.set("isempcer", "0");
        }
    }
}
