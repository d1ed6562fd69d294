/*
 * Reloads each review bill's stored resostatus through ResoApplicationService and adds a fatal
 * error unless it equals the RESOLUTION_NO number. Bills with no stored record are skipped. The
 * check therefore rejects acting on a review whose resolution state changed after the page was
 * loaded.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;

/**
 * 复核-状态校验器
 *
 */
public class ResoStatusValidator extends HRDataBaseValidator {

	/**
	 * 复核服务对象
	 */
	private final ResoApplicationService RESO_SERVICE = ServiceFactory.getService(ResoApplicationService.class);

	@Override
	public void validate() {
		super.validate();
		this.validateStatus();
	}

	/**
	 * 校验当前单据流程状态
	 */
	private void validateStatus() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// An empty entity array returns here.
		if (HRArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// The stored record is looked up by the raw id value.
			DynamicObject dynamicObject = RESO_SERVICE.queryOne("id,resostatus", bill.get("id"));
			// No stored record, such as an unsaved bill, means no error for that bill.
			if (HRObjectUtils.isEmpty(dynamicObject)) {
				continue;
			}
			String resoStatus = dynamicObject.getString("resostatus");
			// Any stored status other than RESOLUTION_NO, including null, makes the error fatal,
			// so the operation on that bill does not proceed.
			if (!ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ResoStatusValidator_0",
						"tdc-caqm-opplugin",new Object[0]));
			}
		}
	}
}
