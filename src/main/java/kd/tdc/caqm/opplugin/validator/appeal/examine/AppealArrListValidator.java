/*
 * Rejects every selected appeal arrangement whose arrangestatus on the submitted bill is not the
 * START_NO status number, and adds a fatal error to that bill; unlike
 * AppealArrangeStatusValidator, it does not reload the value from storage.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;

/**
 * @Description 申诉安排列表的状态检查器
 */
public class AppealArrListValidator extends HRDataBaseValidator {
	@Override
	public void validate() {
		super.validate();
		validateStatus();
	}

	/**
	 * 校验单据状态
	 */
	private void validateStatus() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String arrangeStatus = dataEntity.getDataEntity().getString("arrangestatus");
			// A missing status reads as null and fails the check, because the enum number is the
			// receiver of equals.
			if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeStatus)) {
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("只可启动流程状态为“待启动”的单据。",
								"AppealArrListValidator_0", "tdc-caqm-opplugin"));
			}
		}
	}
}
