/*
 * Starts collaboration bills for appeal bills from the person ids the page passes in the "commers"
 * option, and later sends a template message for each new bill. For every appeal in the operation,
 * the ids are mapped to user ids, users who already handle a collaboration bill on that appeal are
 * dropped, and bills are triggered for the rest. New bills pile up in the instance field during
 * beginOperationTransaction. afterExecuteOperationTransaction then reads that field, so it relies
 * on the earlier step having run on the same instance.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.utils.CommonUtils;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

public class AppealDealCommOp extends HRDataBaseOp {

    /**
     * Both services are looked up once per plugin instance; only the message service is static and
     * shared by all instances.
     */
    private final AppealCommApplicationService APPEALCOMM_SERVICE = ServiceFactory.getService(AppealCommApplicationService.class);
    private final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    private static final MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);

    /**
     * 新发起的配合单
     */
    private DynamicObject[] dynamicObjects = null;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 后端校验申述单接手状态
        e.addValidator(new AppealDealStatusValidator());
    }

    /**
     * 发起配合操作
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        OperateOption operateOption = this.getOption();
        // 界面传来的commers字段
        String idStr = operateOption.getVariableValue("commers");
        // With no option value nothing is triggered, dynamicObjects stays null and no message is
        // sent later.
        if (HRStringUtils.isEmpty(idStr)) {
            return;
        }
        // 将id拆分成数组
        String[] idArr = idStr.split(",");

        // A value such as "," splits into an empty array, because String.split drops trailing
        // empty strings, so this guard also catches input made only of separators.
        if (ArrayUtils.isEmpty(idArr)) {
            return;
        }

        // 将String数据转为Long
        Long[] longIdArr = CommonUtils.StringToLong(idArr);

        // 为每个申述单向新的配合人发起配合
        DynamicObject[] dataEntitys = e.getDataEntities();
        // The same person list is used for every appeal, but the duplicate check below is done per
        // appeal. dynamicObjects starts as null, and Commons Lang ArrayUtils.addAll treats a null
        // array as empty, so each appeal's new bills are appended in turn.
        for (DynamicObject dataEntity : dataEntitys) {
            // 查询已有配合单
            DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId("id,handler,commstatus", dataEntity.getLong("id"));
            // 人员ID，转为List<Long>
            List<Long> newIdList = Arrays.stream(longIdArr).collect(Collectors.toList());
            Map<String, List<Long>> idMaps = new HashMap<>();
            // The "person" key names the kind of id in the list handed to getUserIdByPersonInfo.
            idMaps.put("person", newIdList);

            // 再找到对应的用户list
            List<Long> users = HRPI_SERVICE.getUserIdByPersonInfo(idMaps);
            // Handlers of every existing bill are collected, whatever their commstatus, so a user
            // whose earlier bill was abandoned is skipped too.
            Set<Long> oldIdSet = Arrays.stream(commArrays)
                    .map(dynamicObject -> dynamicObject.getLong("handler.id"))
                    .collect(Collectors.toSet());
            // Example: commers "11,12" maps to users 21 and 22, and an existing bill is handled by
            // 21, so idList is [22] and only one bill is triggered.
            List<Long> idList = users.stream().filter(id -> !oldIdSet.contains(id)).collect(Collectors.toList());
            // 发起配合
            dynamicObjects = org.apache.commons.lang3.ArrayUtils.addAll(dynamicObjects, APPEALCOMM_SERVICE.triggerComm(dataEntity, idList));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Null or empty when the option was blank or every user already had a bill.
        if (dynamicObjects != null && dynamicObjects.length != 0) {
            // Each message goes to the new bill's own handler and is keyed by that bill's id.
            Arrays.stream(dynamicObjects).forEach(dynamicObject ->
                    MESSAGE_SERVICE.sendTemplateMessage(dynamicObject.getLong("id"), dynamicObject.getLong("handler"),
                            "caqm_appealcommbill", "caqm_appealcomm"));
        }
    }
}
