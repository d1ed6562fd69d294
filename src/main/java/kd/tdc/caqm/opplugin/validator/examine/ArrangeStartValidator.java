/*
 * Checks a single arrangement bill's header fields before start. A wrong examinestatus gives a
 * fatal error. The judge, begin-time and duration checks still run afterwards and add ordinary
 * errors, so one bill can collect several messages at once.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;

/**
 * 编排单启动校验器
 *
 */
public class ArrangeStartValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();

		// One instant shared by all bills in this call.
		Date currentDate = new Date();

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();

			String examineStatus = bill.getString("examinestatus");
			if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("启动失败。单据未完成信息录入，或流程状态已发生变更。", "ArrangeStartValidator_0",
						"tdc-caqm-opplugin", new Object[0]));
			}

			boolean needExamer = bill.getBoolean("judgeseval");
			DynamicObjectCollection examers = bill.getDynamicObjectCollection("examerentity");
			// Judges are demanded only when judgeseval is true. An empty or null examerentity with
			// judgeseval false passes.
			if (needExamer && HRCollUtil.isEmpty(examers)) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("请按要求填写“考核评委”。", "ArrangeStartValidator_2", "tdc-caqm-opplugin", new Object[0]));
			}
			Date reviewbegintime = bill.getDate("reviewbegintime");
			// Empty begin time is accepted, and a time exactly equal to now passes because before
			// is strict.
			if (reviewbegintime != null && reviewbegintime.before(currentDate)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin", new Object[0]));
			}
			Integer duration = bill.getInt("reviewduration");
			// Inclusive range: 0 and 1000 are valid, and 1001 is rejected.
			if (duration < 0 || duration > 1000) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7", "tdc-caqm-opplugin", new Object[0]));
			}
		}
	}

}
