/*
 * Reloads each examination bill's id, status and handler by id. It adds a fatal error when the
 * stored handler is not the user of the current request. Bills with no stored record are skipped
 * without an error.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;

/**
 * 考核-任务校验器
 *
 */
public class ExamineHandlerValidator extends HRDataBaseValidator {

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
			DynamicObject bill = dataEntity.getDataEntity();
			// The handler comes from storage, so a reassignment made after the page was opened is
			// detected here.
			DynamicObject dynamicObject = EXAMINE_SERVICE.queryOneById("id,examinestatus,handler", bill.getLong("id"));
			// A bill not yet stored, or one whose lookup returns empty, gets no error.
			if (HRObjectUtils.isEmpty(dynamicObject)) {
				continue;
			}
			long handler = dynamicObject.getLong("handler.id");
			// Compares the referenced handler's id with RequestContext's current user id as long
			// values.
			if (handler != RequestContext.get().getCurrUserId()) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineHandlerValidator_0",
						"tdc-caqm-opplugin",new Object[0]));
			}
		}
	}
}
