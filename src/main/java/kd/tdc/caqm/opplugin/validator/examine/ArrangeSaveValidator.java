/*
 * Adds a fatal error to each bill whose examinestatus differs from the ARRANGE_START number. The
 * status is read from the submitted bill itself, not reloaded from storage, so it reflects the
 * page's data at submit time.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;

/**
 * 编排单保存校验器
 *
 */
public class ArrangeSaveValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			String examineStatus = bill.getString("examinestatus");
			// Saving is allowed only in the ARRANGE_START status. Any other value, including an
			// empty one, is fatal.
			if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前员工的考核流程已启动或被终止，请重新打开页面。",
						"ArrangeSaveValidator_0", "tdc-caqm-opplugin", new Object[0]));
			}
		}
	}

}
