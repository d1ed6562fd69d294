/*
 * Resets certification applications that are sent back. onPreparePropertys loads the fields.
 * Inside the operation transaction, each selected bill then has its status fields reset, its
 * overdue flag cleared, its modify stamp set to the current user and time, and its isempcer flag
 * stepped back one level.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

/**
 * 打回单据
 *
 */
public class ApplyBeRejectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(ApplyBeRejectOp.class);
    /**
     * 计划申请单service
     */
    private final ScheduleApplicationService PLAN_SERVICE = ServiceFactory.getService(ScheduleApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields written below to the loaded set, so that the entities handed to
        // beginOperationTransaction include them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer", "actvstatus", "billstatus", "auditstatus",
                "cerplan", "isoverdue", "modifytime", "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        LOGGER.info("kd.tdc.caqm.opplugin.web.apply.ApplyBeRejectOp.beginOperationTransaction");

        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // cerstatus goes back to the SUBMIT_NO number and actvstatus is emptied. billstatus
            // and auditstatus both get "A" regardless of their current values.
            dataEntity.set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
            dataEntity.set("actvstatus", "");
            dataEntity.set("billstatus", "A");
            dataEntity.set("auditstatus", "A");
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // 回退认证标识：3 -> 2
            if ("3".equals(dataEntity.get("isempcer"))) {
                // Only "3" and "1" are stepped back. "2", "0", null and other values stay as they
                // are. A value just changed to "2" here cannot match the "1" test below, so no
                // bill moves down two levels.
                dataEntity.set("isempcer", "2");
            }
            // 回退认证标识：1 -> 0
            if ("1".equals(dataEntity.get("isempcer"))) {
                dataEntity.set("isempcer", "0");
            }
        }
    }
}
