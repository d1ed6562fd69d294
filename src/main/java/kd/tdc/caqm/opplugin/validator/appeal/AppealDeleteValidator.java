/*
 * Allows deleting only appeals that are still waiting to be submitted. The status is read straight
 * from each bill passed into the operation, with no service query. Every other bill gets a fatal
 * error.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;

/**
 * @className: AppealDeleteValidator
 * @package: kd.tdc.caqm.opplugin.validator.appeal
 */
public class AppealDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // 校验状态
        this.validateStatus();
    }

    /**
     * 校验状态
     */
    private void validateStatus() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String appealStatus = bill.getString("appealstatus");
            // A null or empty status also fails, because equals on the expected number returns
            // false for both.
            if (!EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("删除失败，仅可删除待提交的单据。", "AppealDeleteValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
