/*
 * Lets termination through only for bills whose own cerstatus equals the CerStatusEnum.CER_IN
 * number and adds a fatal error otherwise. Unlike the re-querying variant, it relies on the status
 * held on the submitted bill.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

/**
 * 终止认证校验器
 */
public class TerminateProcessValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validateStatus();
    }


    /**
     * 终止认证，只有认证中的单据才能终止
     */
    private void validateStatus() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String cerStatus = bill.getString("cerstatus");
            // A null or blank status also fails, because equals is called on the enum number
            // rather than on the bill's value.
            if (!CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
                this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("只可终止认证流程中的单据。","TerminateProcessValidator_0","tdc-caqm-opplugin"));
            }
        }

    }
}
