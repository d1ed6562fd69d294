/*
 * Rechecks appeal arrangement bills before an operation: the stored arrangestatus must still be
 * START_NO, and the submitted review judges, review start time and review duration must be valid.
 * Each check runs on its own for every bill, so one bill can collect several messages. The judge
 * check applies only when the operation key is startarr, while the time and duration checks apply
 * to every operation this validator is bound to.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;

/**
 * @Description 申诉安排单的状态检查器
 */
public class AppealArrangeStatusValidator extends HRDataBaseValidator {
	/**
	 * Service that fetches the stored arrangement record by bill id.
	 */
	private final AppealArrangeApplicationService APPEALARR_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);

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
			// The status is read again from storage rather than from the submitted bill, so a change
			// made since the page opened is caught. A bill with no stored record passes this check.
			DynamicObject appealArrDy = APPEALARR_SERVICE.queryOneById("id,arrangestatus", dataEntity.getBillPkId());
			String arrangeStatus = appealArrDy == null ? AppealArrangeStatusEnum.START_NO.getNumber() : appealArrDy.getString("arrangestatus");
			if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeStatus)) {
				this.addFatalErrorMessage(dataEntity,
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
								"AppealArrangeStatusValidator_0", "tdc-caqm-opplugin"));
			}

			DynamicObject bill = dataEntity.getDataEntity();
			// judgeseval marks that review judges are required, and the examerentity rows hold
			// those judges.
			boolean needExamer = bill.getBoolean("judgeseval");
			DynamicObjectCollection examers = bill.getDynamicObjectCollection("examerentity");
			String operateKey = getOperateKey();

			if ("startarr".equals(operateKey)) {
				// 是否需要复核且复核评委信息为空
				if (needExamer && HRCollUtil.isEmpty(examers)) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("请按要求填写“复核评委”。", "ArrangeStartValidator_17", "tdc-caqm-opplugin"));
				}
			}
			Date reviewbegintime = bill.getDate("reviewbegintime");
			// The comparison with the server clock is a strict before, so a begin time at or after
			// now passes, and an empty begin time is not checked.
			if ((reviewbegintime != null) && (reviewbegintime.before(new Date()))) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin"));
			}
			Integer duration = bill.getInt("reviewduration");
			// Both bounds are inclusive: 0 and 1000 pass, while -1 and 1001 are rejected.
			if ((duration.intValue() < 0) || (duration.intValue() > 1000)) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7", "tdc-caqm-opplugin"));
			}
		}
	}
}
