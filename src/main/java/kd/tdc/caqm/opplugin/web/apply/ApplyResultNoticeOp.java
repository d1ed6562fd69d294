/*
 * Marks certification results as notified and sends the result messages. The radiosend option
 * decides the scope: with "10", every selected application is marked and messaged. Otherwise only
 * applications whose isresultnotice was "0" are included. The transaction step writes
 * isresultnotice "1" on bills queried afresh, and the step after the transaction sends messages
 * from the operation's own entities.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ResultNoticeValidator;

/**
 * 认证结果通知
 *
 */
public class ApplyResultNoticeOp extends HRDataBaseOp {

    private final ApplyApplicationService applyService = ServiceFactory.getService(ApplyApplicationService.class);

    /**
     * 新增校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ResultNoticeValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("cerresult", "isresultnotice", "person", "cerresoluteresult"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 事务前
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        OperateOption option = getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // isopcancel equal to "1" cancels before the transaction; other values let it run.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    /**
     * 事务中
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }

        //读取参数
        OperateOption option = getOption();
        String radioSend = option.getVariableValue("radiosend", null);
        //按申请单id范围过滤
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] qFilters = new QFilter[]{idFilter};
        //未选全部发送，需要额外筛选：申请单id范围内 && 结果未通知
        if (!"10".equals(radioSend)) {
            QFilter notSentFilter = new QFilter("isresultnotice", "=", "0");
            qFilters = new QFilter[]{idFilter, notSentFilter};
        }

        //修改 申请单的isresultnotice字段
        DynamicObject[] applyBills = applyService.queryApplyByFilters("isresultnotice", qFilters);
        for (DynamicObject bill : applyBills) {
            bill.set("isresultnotice", "1");
        }
        // Saves only the bills the query returned. An empty result leaves nothing to change.
        applyService.updateApplyDates(applyBills);
    }

    /**
     * 事务后
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        //读取参数
        OperateOption option = getOption();
        String radioSend = option.getVariableValue("radiosend", null);
        if ("10".equals(radioSend)) {
            // Sends to every selected entity, including ones already notified.
            applyService.batchSendMessages(dataEntities);
        } else {
            //只发送结果未通知的申请单
            List<DynamicObject> dys = Arrays.stream(dataEntities).filter(dy -> !dy.getBoolean("isresultnotice"))
                    .collect(Collectors.toList());
            applyService.batchSendMessages(dys.toArray(new DynamicObject[0]));
        }
    }

}
