/*
 * Rejects cancelling an appeal unless it is still in appeal and its handling has not yet begun.
 * After the base checks run, the keys of the whole batch go to the appeal service in one query.
 * Each returned row is tied back to its bill through a key-to-entity map, so the message attaches
 * to that bill. The statuses come from this query, not from the form data passed in.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;

/**
 * @className: AppealCancelValidator
 * @package: kd.tdc.caqm.opplugin.validator.appeal
 */
public class AppealCancelValidator extends HRDataBaseValidator {

    /**
     * Static, so the service is looked up once and shared by every instance of this validator.
     */
    private static final EmpAppealApplicationService EMPAPPEAL_SERVICE = ServiceFactory.getService(EmpAppealApplicationService.class);
    @Override
    public void validate() {
        super.validate();
        // 校验状态
        validateStatus();
    }

    /**
     * 校验状态
     */
    private void validateStatus() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // Collectors.toMap throws an IllegalStateException if two bills in the batch share a key.
        Map<Object, ExtendedDataEntity> entityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, entity -> entity));
        DynamicObject[] appealApplyDy = EMPAPPEAL_SERVICE.queryAppealByIds("id,appealstatus,actvstatus,dealstatus", idList);
        for (DynamicObject dynamicObject : appealApplyDy) {
            String appealStatus = dynamicObject.getString("appealstatus");
            String dealStatus = dynamicObject.getString("dealstatus");
            // The bill is in appeal but its handling has moved past not-submitted, so the appeal
            // was accepted and can no longer be withdrawn.
            if (EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus) && !AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(dealStatus)) {
                this.addErrorMessage(entityMap.get(dynamicObject.getPkValue()), ResManager.loadKDString("申诉申请已被受理，不可撤销。", "AppealCancelValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
            // This check excludes the one above, so each returned row gets at most one message.
            if (!EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus)) {
                this.addErrorMessage(entityMap.get(dynamicObject.getPkValue()), ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealCancelValidator_1", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
