/*
 * Changes the resolver of appeal arrangements. Inside the transaction, each arrangement first has
 * any existing resolution bill deleted and that bill's messages retracted. The new resolver is
 * then read from a base64-serialized map in the option variable "changeResoerMapStr", which must
 * already be set on the operation option. The admin resolver is preferred over the employee
 * resolver. A new resolution bill is generated only when a resolver id results, and the
 * arrangement is saved in every case. After the transaction, resolution is triggered right away
 * when joint review is off. When joint review is on, it is triggered only once no review record
 * for the bill number is still unreviewed.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;

/**
 * @描述:复核安排裁决人变更
 */
public class AppealArrangeResoerChangeOp extends HRDataBaseOp {
    
    private static final MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);
    private static final AppealExamApplicationService EXAMINE_SERVICE = ServiceFactory.getService(AppealExamApplicationService.class);
    private static final AppealResoApplicationService APPEALRESO_SERVICE = ServiceFactory.getService(AppealResoApplicationService.class);
    private final ResoApplicationService RESOLUTE_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    private static final AppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);
    private final AppealDealApplicationService DEAL_SERVICE = ServiceFactory.getService(AppealDealApplicationService.class);
    
    /**
     * 准备属性字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields an arrangement needs for resolver changes and resolution are added to the
        // platform's load list so the data entities carry them in both transaction hooks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("arrangestatus", "billno", "handletime","cerappeal" , "cerappealarr", "person", "actvid", 
                "instanceid", "examerentity.examemployee", "examerentity.ctteeper", "cerstand", "cerlevel", "empresoer", "cttresoer", "resoentry.resoctteeper", "resoentry.resoemployee",
                "bos_resoerf7", "judgeseval"));
        e.setFieldKeys(fieldKeys);
    }
    
    /**
     * op添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // No validator is added beyond those of the base operation.
        super.onAddValidators(e);
    }
    
    /**
     * @描述:后置处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Long arrangeId = dataEntity.getLong("id");
            // 查裁决单
            DynamicObject resoBill = APPEALRESO_SERVICE.queryResoByArrId("id,billno", arrangeId);
            if (!HRObjectUtils.isEmpty(resoBill)) {
                // The old bill is deleted before a new one may be generated, so an arrangement
                // never keeps both.
                APPEALRESO_SERVICE.deleteResoBill(resoBill);
                List<Long> resoIds = Lists.newArrayList(resoBill.getLong("id"));
                // Messages are found by the deleted bill's id under the entity
                // "caqm_appealresobill", and each one is retracted.
                List<Long> msgIds = MESSAGE_SERVICE.queryMessageId(resoIds, "caqm_appealresobill");
                msgIds.stream().forEach(id -> {
                    MESSAGE_SERVICE.retractMessage(id);
                });
            }
            // 获取当前变更的裁决人map
            OperateOption operateOption = getOption();
            // One shared map is read for every entity, so every arrangement in the operation gets
            // the same new resolver.
            String changeResoerMapStr = operateOption.getVariableValue("changeResoerMapStr");
            Map<String, Object> changeResoerMap = SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
    
            // Zero means no resolver was found; then no resolution bill is generated, though the
            // arrangement is still saved.
            Long resoerId = 0L;
            // 管理员裁决人，优先级高
            if (changeResoerMap.get("bos_resoerf7") != null) {
                // The map value must be a Long; the admin resolver wins even when an employee
                // resolver is also present.
                resoerId = (Long)changeResoerMap.get("bos_resoerf7");
            } else if (changeResoerMap.get("resoerf7") != null) {
                // Employee number and person type come from the map. The user id, however, is
                // resolved by getUserId from the entity's own resoerf7 field, which this code does
                // not set from the map.
                dataEntity.set("empresoer", changeResoerMap.get("empresoer"));
                dataEntity.set("cttresoer", changeResoerMap.get("cttresoer"));
                resoerId = RESOLUTE_SERVICE.getUserId(dataEntity, "resoerf7");
            }
            // 裁决人安排文本
            Object resoertxtObj = changeResoerMap.get("resortxt");
            // The resolver text is replaced only when the map carries one; otherwise the entity
            // keeps its current text.
            if (resoertxtObj != null) {
                dataEntity.set("resortxt", resoertxtObj.toString());
            }
            
            if (resoerId != 0) {
                // 向数据库裁决单插入数据
                APPEALRESO_SERVICE.generateDy(resoerId, dataEntity);
            }
            
            // 修改人员安排
            APPEAL_ARRANGE_SERVICE.updateDate(dataEntity);
        }
    }
    
    /**
     * @描述:结束后操作
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The joint-review flag and id are read from the entity as saved during the
            // transaction.
            Boolean judgesEval = dataEntity.getBoolean("judgeseval");
            Long arrangeId = dataEntity.getLong("id");
            // 处理同一事件复核记录
            DynamicObject[] examine = EXAMINE_SERVICE.queryFromBillNoByFilter("id,appealexamstatus,appealexamresult", dataEntity.getString("billno"));
            // The count of unreviewed records starts at -1. With no review records at all, the
            // joint-review branch cannot fire, and only the non-joint-review branch can trigger
            // resolution.
            long noExamineBills = -1L;
            if (HRArrayUtils.isNotEmpty(examine)) {
               // Counts records still in EXAMINE_NO status; for example, three records with one
               // unreviewed give 1, so a joint-review arrangement waits.
               noExamineBills = Arrays.stream(examine).filter(examineBill -> AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("appealexamstatus"))).count();
            }
            // Joint review proceeds only when records exist and none is unreviewed (count exactly
            // 0); without joint review, resolution proceeds regardless of review records.
            if (noExamineBills == 0L && judgesEval) {
                resoDeal(dataEntity, judgesEval, arrangeId, examine);
            } else if (!judgesEval) {
                resoDeal(dataEntity, judgesEval, arrangeId, examine);
            }
        }
    }
    
    /**
     * @描述:裁决处理
     */
    private void resoDeal(DynamicObject dataEntity, Boolean judgesEval, Long arrangeId, DynamicObject[] examine) {
        // Resolution is triggered with the review records, then the arrangement is set to RESO_IN
        // and saved. Finally, the deal bill sharing the same bill number has its activity status
        // set to APPEAL_RESO.
        APPEALRESO_SERVICE.trigger(examine, arrangeId, judgesEval);
        dataEntity.set("arrangestatus", AppealArrangeStatusEnum.RESO_IN.getNumber());
        APPEAL_ARRANGE_SERVICE.updateDate(dataEntity);
        String billNo = dataEntity.getString("billno");
        DEAL_SERVICE.updateAppealDealBillActvstatusByBillNo("actvstatus,modifier,modifytime", billNo, AppealActvStatusEnum.APPEAL_RESO.getNumber());
    }
    
}
