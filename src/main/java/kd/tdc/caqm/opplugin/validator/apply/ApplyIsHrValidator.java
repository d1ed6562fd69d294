/*
 * Reloads each certification application's isempcer value by its id and adds a fatal
 * reopen-the-page error when the stored value is "0"; it is the counterpart of
 * ApplyIsEmpValidator, which rejects "2". Bills with no stored record, and all other values, pass.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * @Description HR录入关闭操作
 */
public class ApplyIsHrValidator extends HRDataBaseValidator {
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory
        .getService(ApplyApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        validateStatus();
    }

    /**
     * 校验单据状态
     */
    private void validateStatus() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // isempcer is read again by each bill's id. If no record exists, no error is added.
            DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,isempcer", bill.getLong("id"));
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            // 校验是否是员工自行申请
            String isEmpCer = dynamicObject.getString("isempcer");
            // Only the exact string "0" fails; a null or empty stored value passes.
            if ("0".equals(isEmpCer)) {
                this.addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyIsHrValidator_0", "tdc-caqm-opplugin"));
            }
        }
    }
}
