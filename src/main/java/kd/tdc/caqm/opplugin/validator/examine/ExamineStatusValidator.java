/*
 * Reloads each examination bill's stored examinestatus by id and adds a fatal error unless it
 * equals the EXAMINE_NO number. This stops an action on a bill whose process has moved on since
 * the page was opened. Bills with no stored record pass.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * 考核-状态校验器
 *
 */
public class ExamineStatusValidator extends HRDataBaseValidator {

	/**
	 * 考核服务对象
	 */
	private final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);

	@Override
	public void validate() {
		super.validate();
		this.validateStatus();
	}

	/**
	 * 校验当前单据流程状态
	 */
	private void validateStatus() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			// The status is read from the database, not from the submitted bill.
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject dynamicObject = EXAMINE_SERVICE.queryOneById("id,examinestatus", bill.getLong("id"));
			// An empty lookup, such as an unsaved bill, adds no error and moves on to the next
			// bill.
			if (HRObjectUtils.isEmpty(dynamicObject)) {
				continue;
			}
			String examineStatus = dynamicObject.getString("examinestatus");
			// A null or empty stored status also fails, since equals is called on the enum number.
			if (!ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineSaveValidator_0",
						"tdc-caqm-opplugin",new Object[0]));
			}
		}
	}
}
