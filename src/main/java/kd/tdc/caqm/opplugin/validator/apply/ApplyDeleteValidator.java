/*
 * Allows deleting a certification application only while its cerstatus is SUBMIT_NO; any other
 * status gets a fatal error that reports the delete failure.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

/**
 * @Description 删除认证申请的校验器
 */
public class ApplyDeleteValidator extends HRDataBaseValidator {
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
			// The status is taken from the submitted bill without reloading, and a null status
			// fails the check.
			String cerStatus = bill.getString("cerstatus");
			if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("删除失败，仅可删除待提交的认证申请。",
						"ApplyDeleteValidator_0", "tdc-caqm-opplugin"));
			}
		}
	}
}
