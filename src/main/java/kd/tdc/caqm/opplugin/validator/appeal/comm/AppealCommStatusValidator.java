/*
 * Rejects an operation on an appeal communication bill that is no longer in its not-submitted
 * state, and asks the user to reopen the page. Each bill's current status is read through the
 * communication service by its key, with one query per bill. A key that finds no record is skipped
 * rather than flagged.
 */
package kd.tdc.caqm.opplugin.validator.appeal.comm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;

/**
 * @className: AppealCommStatusValidator
 * @package: kd.tdc.caqm.opplugin.validator.appeal.comm
 */
public class AppealCommStatusValidator extends HRDataBaseValidator {
    /**
     * This is an instance field, so the service is looked up whenever a validator instance is
     * created.
     */
    private final AppealCommApplicationService APPEALCOMM_SERVICE = ServiceFactory.getService(AppealCommApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    /**
     * 校验状态
     */
    private void validateStatus() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Each bill of the batch is loaded again and checked on its own.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject appealCommDy = APPEALCOMM_SERVICE.queryOneById("id,commstatus", dataEntity.getBillPkId());
            // A bill with no stored record gets no message and is not blocked by this check.
            if (appealCommDy == null) {
                continue;
            }
            String commStatus = appealCommDy.getString("commstatus");
            // Any other status, including a missing one, counts as already handled.
            if (!AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该单据已被处理，请重新打开页面。", "AppealCommStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
