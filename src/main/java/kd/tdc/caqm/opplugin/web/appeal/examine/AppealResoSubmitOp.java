/*
 * Submits appeal resolution bills. Inside the transaction each bill is marked RESOLUTION_DONE and
 * stamped with handling and modify data. Its linked arrangement is then reloaded and set to
 * HAS_DONE, which closes the flow that the arrangement start and exam submit operations moved
 * through EXAMINE_IN and RESO_IN.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealResoStatusValidator;

/**
 *
 * 认证申诉处理页面提交事件
 *
 */
public class AppealResoSubmitOp extends HRDataBaseOp {

    /**
     * Used only to record a bill whose linked arrangement could not be loaded.
     */
    private static final Log logger = LogFactory.getLog(AppealResoSubmitOp.class);
    /**
     * This is an instance field, so the service is looked up each time the plugin is created.
     */
    private final AppealArrangeApplicationService APPEALARR_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The fields set below and the arrangement link read by updateAppealArrBill are loaded.
        fieldKeys.addAll(Lists.newArrayList("appealresostatus", "handletime", "modifier", "modifytime", "cerappealarr"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // With no entities there is nothing to mark or propagate, so the method returns early.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // The bill's own fields are set before the arrangement update, so the bill is marked
            // done even when its arrangement lookup finds nothing.
            dataEntity.set("appealresostatus", AppealResoStatusEnum.RESOLUTION_DONE.getNumber());
            dataEntity.set("handletime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", new Date());
            // One arrangement query and one save run per bill, so bills that share an arrangement
            // update it once each.
            updateAppealArrBill(dataEntity);
        }
    }

    /**
     * 关联更新认证申诉安排单档案状态
     * @param dataEntity
     */
    private void updateAppealArrBill(DynamicObject dataEntity) {
        // The arrangement is fetched by the id of the bill's cerappealarr link, loading only the
        // id and status fields that are needed here.
        DynamicObject appealArrInfo = APPEALARR_SERVICE.queryOneById("id,arrangestatus", dataEntity.getLong("cerappealarr.id"));
        // An empty result is logged and skipped rather than thrown, so the submit still completes
        // without touching any arrangement.
        if (HRObjectUtils.isEmpty(appealArrInfo)) {
            logger.info(MessageFormat.format("appealArrInfo is invalid",appealArrInfo));
            return;
        }

        // HAS_DONE is saved through the arrangement service's updateDate, the same call the exam
        // submit uses to set RESO_IN.
        appealArrInfo.set("arrangestatus", AppealArrangeStatusEnum.HAS_DONE.getNumber());
        APPEALARR_SERVICE.updateDate(appealArrInfo);
    }
}
