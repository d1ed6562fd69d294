/*
 * Validates a result adjustment: a bill with a blank cerresult gets a fatal error, and otherwise
 * the requested result in the option variable result must differ from the current one.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 调整结果
 */
public class ChgResultValidator extends HRDataBaseValidator {
	@Override
	public void validate() {
		super.validate();

		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();

			String cerResult = bill.getString("cerresult"); // 认证结果
			if (HRStringUtils.isBlank(cerResult)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅可调整已有认证结果的数据。",
						"ChgResultValidator_0", "tdc-caqm-opplugin"));
			} else {
				OperateOption option = getOption();
				String result = option.getVariableValue("result", null);
				// An absent result variable defaults to null, so equals is false and no error is
				// added; for example, cerresult "1" with result "1" is rejected, while "1" with
				// "2" passes.
				if (cerResult.equals(result)) {
					this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("预期调整结果与已有认证结果相同，无需调整。",
							"ChgResultValidator_1", "tdc-caqm-opplugin"));
				}
			}
		}
	}
}
