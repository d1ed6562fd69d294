/*
 * Before a status-changing operation, each certification application's cerstatus is reloaded by
 * bill id and must still be SUBMIT_NO; otherwise a fatal error asks the user to reopen the page.
 * Unlike ApplyDeleteValidator, which relies on the submitted bill, this catches changes saved
 * since the page opened.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

/**
 * @Description 变更状态操作
 */
public class ApplyStatusValidator extends HRDataBaseValidator {
	private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);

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
			// The status is read again by each bill's id, so a change since the page opened is
			// caught. A missing record passes.
			DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,cerstatus", bill.getLong("id"));
			if (HRObjectUtils.isEmpty(dynamicObject)) {
				continue;
			}
			String cerStatus = dynamicObject.getString("cerstatus");
			// A stored null status also fails, because the enum number is the receiver of equals.
			if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) { // cerstatus不是待提交
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyStatusValidator_0", "tdc-caqm-opplugin"));
			}
		}
	}
}
