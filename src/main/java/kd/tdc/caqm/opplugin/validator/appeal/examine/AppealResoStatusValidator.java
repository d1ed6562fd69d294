/*
 * Rejects an appeal resolution operation when a bill's stored appealresostatus, read again by bill
 * id, is no longer RESOLUTION_NO, and adds a fatal error that asks the user to reopen the page.
 * Bills without a stored record are skipped.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;

/**
 * @Description 处置单操作的检查器
 */
public class AppealResoStatusValidator extends HRDataBaseValidator {
	private final AppealResoApplicationService APPEALRESO_SERVICE = ServiceFactory
			.getService(AppealResoApplicationService.class);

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
		// An empty batch returns before any service call.
		if (HRArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		// The status of each bill is read again from storage, so a change since the page opened
		// is caught.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject appealArrDy = APPEALRESO_SERVICE.queryOneById("id,appealresostatus",
					dataEntity.getBillPkId());
			if (HRObjectUtils.isEmpty(appealArrDy)) {
				continue;
			}
			String resoStatus = appealArrDy.getString("appealresostatus");
			// A stored null, or any status other than RESOLUTION_NO's number, fails because the
			// enum value is the receiver of equals.
			if (!AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
								"AppealResoStatusValidator_0", "tdc-caqm-opplugin"));
			}
		}
	}
}
