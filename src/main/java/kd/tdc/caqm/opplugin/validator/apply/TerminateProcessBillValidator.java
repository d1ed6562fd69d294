/*
 * Guards the terminate action against stale pages. For each bill it reloads id and cerstatus from
 * the stored record through the apply service. It adds a fatal error when the stored status no
 * longer equals the CerStatusEnum.CER_IN number. Bills whose stored record cannot be found are
 * passed over without a message.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

/**
 * 终止认证校验器，要求只有认证中的单据才能终止
 */
public class TerminateProcessBillValidator extends HRDataBaseValidator {

    private final ApplyApplicationService APPLY_SERVICE =
            (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);


    @Override
    public void validate() {
        super.validate();
        this.validateStatus();
    }

    /**
     * 终止认证时重新查询单据状态，状态已不是认证中时提示："当前单据状态已发生变更，请重新打开页面。"
     */
    private void validateStatus() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String selectFields = "id,cerstatus";
            // The status comes from the stored copy, not from the bill sent by the page, so a
            // change made elsewhere after the page opened is caught.
            DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById(selectFields, bill.getLong("id"));
            // When no record is found, this check raises no error and moves to the next bill.
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            String cerStatus = dynamicObject.getString("cerstatus");
            if (!CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "TerminateProcessBillValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
