/*
 * Handles deleting an employee certification application. It loads the status fields and registers
 * two validators. A caller can abort the delete by setting option variable "isopcancel" to "1".
 * Otherwise, inside the transaction, it blanks each entity's cerstatus and hands the whole batch
 * to updateApplyDates.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ApplyDeleteValidator;
import kd.tdc.caqm.opplugin.validator.apply.EmpApplyIsHRValidator;

/**
 * @description 员工认证申请-删除服务端操作插件
 */
public class EmpApplyDeleteOp extends HRDataBaseOp {

    public static final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adding the keys makes the platform load these fields into the entities, so the cerstatus
        // write in beginOperationTransaction has a property to set.
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus",  // 认证状态
                "isempcer"));  // 员工是否认证
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyDeleteValidator());
        e.addValidator(new EmpApplyIsHRValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // The default is null, so only the exact string "1" cancels; a missing variable, "0" or
        // any other value lets the delete continue.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // Status is blanked on every entity before the service call, so updateApplyDates sees
            // the cleared value.
            dataEntity.set("cerstatus", "");
        }
        // Called once with the whole array after the loop, not once per entity.
        APPLY_SERVICE.updateApplyDates(dataEntitys);

    }
}
