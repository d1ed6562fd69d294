/*
 * Blocks an operation on appeals whose handling status has moved past not-submitted, and asks the
 * user to reopen the page. All bill keys go to the appeal service in one query that returns only
 * the id and the handling status. Each returned row is matched to its bill through a key-to-entity
 * map. Unlike the cancel check, the appeal status itself is not consulted, and the failure is
 * raised as a fatal error.
 */
package kd.tdc.caqm.opplugin.validator.appeal.deal;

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

/**
 * @className: AppealDealStatusValidator
 * @package: kd.tdc.caqm.opplugin.validator.appeal.deal
 */
public class AppealDealStatusValidator extends HRDataBaseValidator {

    /**
     * This is an instance field, so each new validator fetches its own service reference from the
     * factory.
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
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // Built with toMap, which throws if the batch holds the same key twice.
        Map<Object, ExtendedDataEntity> entityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, entity -> entity));
        DynamicObject[] appealApplyDy = EMPAPPEAL_SERVICE.queryAppealByIds("id,dealstatus", idList);
        // Bills that the query does not return are never checked.
        for (DynamicObject dynamicObject : appealApplyDy) {
            String dealStatus = dynamicObject.getString("dealstatus");
            // Any handling status other than not-submitted fails with a fatal error.
            if (!AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(dealStatus)) {
                this.addFatalErrorMessage(entityMap.get(dynamicObject.getPkValue()), ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealDealStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
