/*
 * Rejects a qualification review with a fatal error when the bill's qualstatus is anything but the
 * pending-review code, after the base validator runs.
 */
package kd.tdc.caqm.opplugin.validator.qual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;

/**
 * @Description 资格审查校验器
 */
public class QualExamineValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();

        // 判断资格审查状态是否为“待审查”
        validateQual();
    }

    private void validateQual() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // This reads the status from the entity as loaded for the operation, with no extra
            // query, and a null status fails the check.
            String qualStatus = bill.getString("qualstatus");
            if (!QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据已完成审查或已终止，请勿重复操作。",
                        "QualExamineValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
