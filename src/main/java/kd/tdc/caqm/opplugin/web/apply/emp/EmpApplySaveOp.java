/*
 * Handles saving an employee certification application. It loads cerstatus and isempcer and
 * registers the status and HR validators. Inside the transaction it marks each saved bill as not
 * yet submitted, with isempcer set to "2". The submit operation in EmpApplySubmitOp later
 * overwrites these two fields with CER_IN and "3".
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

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
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 * 员工认证申请-保存操作插件
 */
public class EmpApplySaveOp extends HRDataBaseOp {

    private final QualificationApplicationService QUAL_SERVICE = (QualificationApplicationService) ServiceFactory.getService(QualificationApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Both fields are written in beginOperationTransaction, so they must be loaded here for
        // the set calls to find them.
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer")); // 认证状态/ 员工是否认证
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyStatusValidator());
        e.addValidator(new ApplyIsHrValidator());
    }

    /**
     * 事务开始处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // A null or zero-length array returns before any field is touched.
        if (HRArrayUtils.isEmpty(dataEntitys)) return;
        // Every entity is stamped.
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
            // "2" is the saved-but-unsubmitted value; submit changes it to "3".
            dataEntity.set("isempcer", "2");
        }
    }
}
