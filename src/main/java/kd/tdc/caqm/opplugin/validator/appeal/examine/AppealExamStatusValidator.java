/*
 * Before an appeal examination is processed, each bill's record is reloaded to confirm that its
 * appealexamstatus is still EXAMINE_NO and that the current user is its stored handler. Either
 * failure adds a fatal error with the same reopen-the-page message, so a bill that fails both
 * checks gets two messages. Bills with no stored record skip both checks.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;

/**
 * @Description 批量复核检查器
 */
public class AppealExamStatusValidator extends HRDataBaseValidator {
	private final AppealExamApplicationService APPEALEXAM_SERVICE = ServiceFactory
			.getService(AppealExamApplicationService.class);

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
		// Status and handler are read again for each bill. If no record is found, both checks
		// are skipped for that bill.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject appealArrDy = APPEALEXAM_SERVICE.queryOneById("id,appealexamstatus,handler",
					dataEntity.getBillPkId());
			if (HRObjectUtils.isEmpty(appealArrDy)) {
				continue;
			}
			String examStatus = appealArrDy.getString("appealexamstatus");
			if (!AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examStatus)) {
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
								"AppealExamStatusValidator_0", "tdc-caqm-opplugin"));
			}
			// 如果当前用户不是单据的处理人则校验失败
			long handler = appealArrDy.getLong("handler.id");
			// The handler comes from the stored record, not the page, so a reassignment made since
			// the page opened is caught; a user who is not the handler is rejected even when the
			// status is unchanged.
			if (handler != RequestContext.get().getCurrUserId()) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
						"ExamineHandlerValidator_0", "tdc-caqm-opplugin"));
			}
		}
	}
}
