/*
 * Handles deletion of appeals by loading appealstatus, registering the delete validator and
 * letting a caller suppress the operation through the "isopcancel" option variable. If the
 * operation goes ahead, each appeal's status is blanked at transaction start and the change is
 * written back through the appeal service.
 */
package kd.tdc.caqm.opplugin.web.appeal;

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
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.opplugin.validator.appeal.AppealDeleteValidator;

/**
 * @Description: 申诉单-删除
 */
public class EmpAppealDeleteOp extends HRDataBaseOp {

    /**
     * This field is not static, so each plugin instance fetches its own service reference.
     */
    private final EmpAppealApplicationService EMPAPPEAL_SERVICE = ServiceFactory.getService(EmpAppealApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("appealstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = getOption();
        // The variable defaults to null when absent, and only the exact string "1" leads to
        // cancellation. Null or any other value lets the delete proceed.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // Marking the args cancelled stops the operation before its transaction begins, so the
            // status-clearing step below does not run.
            e.setCancel(true);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // Appeal status is set to an empty string rather than to an enum number.
            dataEntity.set("appealstatus", "");
        }
        // The cleared status is written through the service inside the operation's transaction.
        EMPAPPEAL_SERVICE.updateDates(dataEntitys);
    }
}
