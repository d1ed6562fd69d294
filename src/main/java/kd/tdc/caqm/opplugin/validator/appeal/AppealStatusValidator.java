/*
 * Rejects an operation on any appeal whose stored status is no longer not-submitted, and asks the
 * user to reopen the page. The batch keys are queried together from the appeal service. Each
 * returned row is mapped back to its bill by key so the error attaches to that bill.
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
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;

/**
 * @className: AppealStatusValidator
 * @package: kd.tdc.caqm.opplugin.validator.appeal
 */
public class AppealStatusValidator extends HRDataBaseValidator {

    /**
     * This is an instance field, so a service lookup happens for every validator created; the
     * upper-case name does not make it static.
     */
    private final EmpAppealApplicationService EMPAPPEAL_SERVICE = ServiceFactory.getService(EmpAppealApplicationService.class);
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
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // Duplicate keys in the batch make toMap throw an IllegalStateException.
        Map<Object, ExtendedDataEntity> entityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, entity -> entity));
        DynamicObject[] appealApplyDy = EMPAPPEAL_SERVICE.queryAppealByIds("id,appealstatus,cerapply", idList);
        // A bill whose key returns no row gets no message, because the loop walks the query
        // results, not the batch.
        for (DynamicObject dynamicObject : appealApplyDy) {
            String appealStatus = dynamicObject.getString("appealstatus");
            if (!EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus)) {
                this.addErrorMessage(entityMap.get(dynamicObject.getPkValue()), ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
