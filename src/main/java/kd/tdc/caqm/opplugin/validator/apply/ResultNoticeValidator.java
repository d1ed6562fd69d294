/*
 * Rejects each bill whose cerresult field is blank with a fatal error, so notices go only to
 * employees who have a certification result. The base validation runs first.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 校验发送通知，必须是有认证结果的员工认证才能发送通知
 */
public class ResultNoticeValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        //校验认证结果
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String cerResult = bill.getString("cerresult");
            if (HRStringUtils.isBlank(cerResult)) {
                // Each failing bill gets its own message, so a batch reports every bill that lacks
                // a result, not just the first.
                this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("仅可向已有认证结果的员工发送通知。","ResultNoticeValidator_0",
                                "tdc-caqm-opplugin"));
            }
        }

    }
}
