/*
 * Stops a person from submitting a duplicate certification application. For each bill it first
 * asks whether an application for the same person and standard is already in a workflow. Only if
 * none is does it ask whether a qualification record already exists for that person, standard and
 * level. Each bill gets at most one fatal error, and setting the operation option
 * allowRepeatSubmit to "1" skips every check.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;

/**
 * @Description 创建重复提交的认证申请的校验器
 * 				已有流程中的认证申请，已有同样标准的任职资格
 */
public class ApplyRepeatSubmitValidator extends HRDataBaseValidator {
	private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
	private final RecordApplicationService RECORD_SERVICE = ServiceFactory.getService(RecordApplicationService.class);

	@Override
	public void validate() {
		super.validate();
		String allowRepeatSubmit = getOption().getVariables().get("allowRepeatSubmit");
		// Any other value, including an absent variable, keeps the checks on.
		if ("1".equals(allowRepeatSubmit)) {
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			long personId = dataEntity.getLong("person.id");
			long cerStandId = dataEntity.getLong("cerstand.id");
			String cerStandName = dataEntity.getString("cerstand.name");
			long cerLevelId = dataEntity.getLong("cerlevel.id");
			String cerLevelName = dataEntity.getString("cerlevel.name");

			boolean inWorkFlow = APPLY_SERVICE.checkCreApplyIsInWorkFlow(personId, cerStandId);
			if (inWorkFlow) {
				this.addFatalErrorMessage(extendedDataEntity,
						ResManager.loadKDString("已存在“{0}”的认证申请流程，请勿重复发起。",
								"ApplyRepeatSubmitValidator_0", "tdc-caqm-opplugin", cerStandName));
			} else {
				// This is reached only when no workflow is running, so the level matters only for
				// the record check; the message then joins the standard and level names.
				boolean existCerRecord = RECORD_SERVICE.checkCreApplyIsRepeatSubmit(personId, cerStandId, cerLevelId);
				if (existCerRecord) {
					this.addFatalErrorMessage(extendedDataEntity,
							ResManager.loadKDString("已有“{0}{1}”的任职资格，请勿重复发起。",
									"ApplyRepeatSubmitValidator_1", "tdc-caqm-opplugin",
									new Object[] { cerStandName, cerLevelName }));
				}
			}
		}
	}
}
