/*
 * Rejects saving a plan bill whose number or name is empty, after the base HR validator has run,
 * by adding one error per empty field to that bill.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 保存校验器
 */
public class PlanSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    /**
     * Each data entity is checked on its own, so a bill missing both fields gets two messages and
     * other bills in the batch are unaffected.
     */
    private void validateStatus() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();

            // 编码必填校验
            if (HRStringUtils.isEmpty(bill.getString("number"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“编码字段”。",
                        "PlanSaveValidator_0", "tdc-caqm-opplugin"));
            }

            // 名称必填
            if (HRStringUtils.isEmpty(bill.getString("name"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“计划名称字段”。",
                        "PlanSaveValidator_1", "tdc-caqm-opplugin"));
            }
        }
    }
}
