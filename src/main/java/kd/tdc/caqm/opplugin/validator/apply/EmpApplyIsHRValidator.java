/*
 * Adds a fatal reopen-the-page error to each bill whose submitted isempcer value is "0"; unlike
 * ApplyIsHrValidator, it reads the field from the bill itself without reloading the stored record.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description HR关闭操作
 */
public class EmpApplyIsHRValidator extends HRDataBaseValidator {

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
			// 校验是否是员工自行申请
			String isEmpCer = dataEntity.getDataEntity().getString("isempcer");
			if ("0".equals(isEmpCer)) {
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "EmpApplyIsHRValidator_0",
								"tdc-caqm-opplugin"));
			}
		}
	}
}
