/*
 * Blocks starting a plan whose scdustatus already equals the started or stopped code of
 * ScheduleStatusEnum, adding an error to each such bill after the base validator's checks.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;

/**
 * @Description 启动校验器
 */
public class PlanStartValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // 校验是否为“未启动”状态
            if (ScheduleStatusEnum.HAS_START.getCode().equals(bill.getString("scdustatus")) ||
                    ScheduleStatusEnum.HAS_STOP.getCode().equals(bill.getString("scdustatus"))) {
                // Any other status, including an empty or null one, passes, because the enum codes
                // are compared with equals against the field value.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前计划已启动或终止。",
                        "PlanStartValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
