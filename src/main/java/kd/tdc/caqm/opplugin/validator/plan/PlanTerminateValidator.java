/*
 * Allows terminating only plans whose scdustatus equals the started code, and flags every other
 * bill with a fatal error after the base validator runs.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;

/**
 * @Description 终止校验器
 */
public class PlanTerminateValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String scheduleStatus = bill.getString("scdustatus");
            // The check is an allow-list: null, not-started and already-stopped statuses all fail,
            // because the constant's equals returns false for them.
            if (!ScheduleStatusEnum.HAS_START.getCode().equals(scheduleStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可终止状态为“已启动”的认证计划。",
                        "PlanTerminateValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
