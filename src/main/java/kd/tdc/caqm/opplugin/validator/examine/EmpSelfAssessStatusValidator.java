/*
 * Reloads each self-assessment bill's selfassstatus from storage through EmpSelfApplicationService
 * by the bill's id. It adds a fatal error when that stored status is done or stopped, so a page
 * opened earlier cannot act on a bill whose state has since moved on.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;

public class EmpSelfAssessStatusValidator extends HRDataBaseValidator {

    //员工自评服务对象
    private final EmpSelfApplicationService empSelfAppService= ServiceFactory.getService(EmpSelfApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only the selfassstatus field is requested, and the value checked comes from this
            // stored record, not from the submitted bill.
            DynamicObject billInDb = empSelfAppService.queryById("selfassstatus",bill.getLong("id"));
            String selfAssStatus = billInDb.getString("selfassstatus");
            // Any other status, including null, passes without an error.
            if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus) || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "EmpSelfAssessStatusValidator_0",
                                "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
