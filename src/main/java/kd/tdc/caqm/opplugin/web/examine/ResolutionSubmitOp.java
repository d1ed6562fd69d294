/*
 * Submits resolution bills after ResoStatusValidator has run. Each bill is marked done with the
 * current handler and time, and its arrangement is set to the complete status. Its application
 * receives the resolution result, a cleared overdue flag and new modification details.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.ResoStatusValidator;

/**
 * @className: ResolutionSubmitOp
 * @description: 决议提交
 **/
public class ResolutionSubmitOp extends HRDataBaseOp {

    private final ApplyApplicationService APPLY_SERVICE = (ApplyApplicationService) ServiceFactory.getService(ApplyApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before any lookup.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            // These three fields are set on the entity in memory. The arrangement and the
            // application are written separately through their services.
            dataEntity.set("resostatus", ResolutionStatusEnum.RESOLUTION_DONE.getNumber());
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", new Date());


            //更新测评安排单状态为评判完成！！！
            DynamicObject arrange = dataEntity.getDynamicObject("examschedule");
            // Without an examschedule reference, 0 is passed as the arrangement id to
            // queryForArrange.
            long arrangeBillId = arrange == null ? 0 : arrange.getLong("id");
            DynamicObject arrangeBill = ARRANGE_SERVICE.queryForArrange("id,examinestatus", arrangeBillId);
            arrangeBill.set("examinestatus", ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber());
            ARRANGE_SERVICE.updateDate(arrangeBill);

            //将员工资格能力申请单内的是否过期挑为false
            //并更新资格能力申请单决议结果
            String resoResult = dataEntity.getString("resoresult");
            long applyId = dataEntity.getLong("cerapply.id");
            // An application id of 0 skips the application update, as does an empty query result.
            // The arrangement update above has already run in either case.
            if (applyId != 0) {
                DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,cerresoluteresult,isoverdue,modifytime,modifier", applyId);
                if (!HRObjectUtils.isEmpty(applyInfo)) {
                    applyInfo.set("cerresoluteresult", resoResult);
                    applyInfo.set("isoverdue", "0");
                    applyInfo.set("modifytime", new Date());
                    applyInfo.set("modifier", RequestContext.get().getCurrUserId());
                    APPLY_SERVICE.updateOne(applyInfo);
                }
            }
        }

    }
}
