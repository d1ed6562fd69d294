/*
 * Before a qualification review of an application, checks that its stored qualstatus is still the
 * pending-review code. If the status has moved on, the bill gets a fatal error asking the user to
 * reopen the page.
 */
package kd.tdc.caqm.opplugin.validator.qual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;

/**
 * @Description 申请表资格审查校验器
 */
public class QualExamineBillValidator extends HRDataBaseValidator {

    /**
     * Obtained from ServiceFactory when the validator is created and reused for every bill.
     */
    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        validateQual();
    }

    private void validateQual() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The status is read from the stored application by id rather than from the entity
            // being validated, so a change saved after this page was loaded is detected. One query
            // runs per bill.
            DynamicObject qualBill = APPLY_SERVICE.queryApplyById("id,qualstatus", bill.getLong("id"));
            String qualStatus = qualBill.getString("qualstatus");
            // 判断资格审查状态是否为“待审查”
            if (!QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                        "QualExamineBillValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
