/*
 * Form terminate operation for the qualification apply bill, which ApplyTerminateBillOp also
 * reuses. A caller can cancel the operation before its transaction with the isopcancel option.
 * Inside the transaction, the shared routine marks each bill terminated and saves the bills. It
 * then closes the pending examine records, open appeals and active arrangements that belong to
 * those bills, and collects their handlers. It hands the notices to a thread pool and saves the
 * changed records. After the transaction, the terminate_flow operation of caqm_cerapplybill runs
 * for the same keys.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.apply.TerminateProcessValidator;

/**
 * 终止——表单操作
 */
public class ApplyTerminateOp extends HRDataBaseOp {
    /**
     * The service handles are resolved once per class, so every instance and the pooled notice
     * task use the same objects.
     */
    public static final ArrangeApplicationService ARRANGE_SERVICE = ServiceFactory.getService(ArrangeApplicationService.class);
    public static final ExamineApplicationService EXAMINE_SERVICE = ServiceFactory.getService(ExamineApplicationService.class);
    public static final ResoApplicationService RESO_SERVICE = ServiceFactory.getService(ResoApplicationService.class);
    public static final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private static final MessageService MESSAGE_SERVICE = ServiceFactory.getService(MessageService.class);
    private static final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    /**
     * A cached pool created with the sizes 2 and 10. Notices are submitted to it with execute, so
     * the transaction thread does not wait for message sending.
     */
    private static final ThreadPool applyTerminateOpSendMsgThreadPool = ThreadPools.newCachedThreadPool("applyTerminateOpSendMsg",
            2, 10);//线程池
    private static final Log logger = LogFactory.getLog(ApplyTerminateOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Each key that the shared routine and the notice task read from a bill must be listed
        // here. For example, person.id is needed for the recipient lookups, qualstatus for the
        // reviewer check and actvchain for the workflow check.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "id",
                "cerstatus", //证书状态
                "qualstatus", //资格审批状态
                "terreason",//终止原因
                "actvstatus",//考试安排状态
                "selfassstatus", // 月度考核状态
                "person.id",//人员
                "supervisor",//当前审批人
                "qualhandler.id",//资格审批人
                "terminater",  //终止操作人
                "terminatetime",//终止操作时间
                "companyhis",   // 人员任职记录的法人组织
                "cerauditstatus", //审核状态
                "adminorghis",  // 人员任职记录的行政组织
                "positionhis",  // 人员任职记录的职位
                "actvchain",  //考试活动链
                "supervisor.id", // 当前审批人id
                "supervisor.id",    // 当前审批人id
                "isoverdue" //是否逾期未继续操作
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TerminateProcessValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // The option is read with a null default. Only the exact string "1" cancels; any other
        // value, or no value, lets the operation go on.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The platform's entities are passed as they are, while ApplyTerminateBillOp passes
        // reloaded copies to the same routine.
        terminateBeginOperationTransaction(e.getDataEntities());
    }

    /**
     * 终止-修改单据、发消息 业务流程中复用逻辑
     */
    public void terminateBeginOperationTransaction(DynamicObject[] dataEntities) {
        // Steps: stamp each bill and save the bills, then terminate the open examine, appeal and
        // arrangement records of those bills. Next, hand the notifications to the pool, then save
        // the related records. ApplyTerminateBillOp calls this with reloaded bills.
        OperateOption operateOption = this.getOption();
        // One id per bill of the batch. These ids drive the three related-record queries and each
        // notice lookup.
        List<Long> applyIdList = Lists.newArrayListWithCapacity(16);
        // A single Date is shared by modifytime and terminatetime on every bill, so the whole
        // batch carries one termination instant.
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // The reason is read from the operation option on each pass, so every bill of the
            // batch receives the same text.
            logger.info("ApplyTerminateOp operation terreason ==== " + operateOption.getVariableValue("terreason"));
            dataEntity.set("terreason", operateOption.getVariableValue("terreason"));//终止原因

            // The certificate status becomes terminated whatever its previous value was.
            dataEntity.set("cerstatus", CerStatusEnum.CER_TERMINATE.getNumber());//证书状态
            // The self-assessment status is set to stop without checking its current value.
            dataEntity.set("selfassstatus", EmpSelfStatusEnum.EMPSELF_STOP.getNumber());//月度考核 终止
            // The modifier and the terminator are both the current request user.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", date);
            dataEntity.set("terminater", RequestContext.get().getCurrUserId());
            dataEntity.set("terminatetime", date);
            // The overdue flag is cleared on the bill object here, and updateIsOverDue below
            // clears it through the service by id as well.
            dataEntity.set("isoverdue", "0");
            // Moves a pending audit or qualification review status to terminated. The
            // self-assessment status was already set to stop above.
            modifyBillStatus(dataEntity);
            // 记录终止时人员任职经历的信息
            CommUtils.setPersonHisMsg(dataEntity);
            // 集合中添加申请单id
            applyIdList.add(dataEntity.getLong("id"));

            // 去除业务流程中的逾期未继续
            APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("id"));

        }
        // 批量更新申请单
        APPLY_SERVICE.updateApplyDates(dataEntities);
        // applyIdList gets one entry per bill, so it is empty only for an empty batch. In that
        // case the bill save above has already run, and no related record is queried or notified.
        if (CollectionUtils.isEmpty(applyIdList)) {
            return;
        }

        // 处于等待考试安排、考试中、待评分的处理人id
        // 根据申请单id获取考试安排信息
        DynamicObject[] arrangeDys = ARRANGE_SERVICE.queryByApplyId(
                "id,examinestatus,billstatus,arrangehandlers,handler.id,cerapply.id", applyIdList);
        // 查询所有的考试记录的id、考试状态和处理人信息
        DynamicObject[] examineDys = EXAMINE_SERVICE.queryDataByApplyIds(
                "id,examinestatus,handler.id", applyIdList);
        // 根据申请单查询所有的申诉记录的id、申诉状态和处理人信息
        DynamicObject[] resoDys = RESO_SERVICE.queryDataByApplyIds(
                "id,resostatus,handler.id", applyIdList);

        // 处于等待考试安排、考试中的待评分的处理人ids
        List<Map<Long, List<Long>>> arrangeHandlerIds = Lists.newArrayList();
        // Each map in these three lists holds exactly one entry. For exams and appeals the key is
        // the record id and the value is its handler id. For arrangements the key is the bill id
        // and the value is the list of reviewer ids.
        List<Map<Long, Long>> examHandlerIds = Lists.newArrayList();
        List<Map<Long, Long>> resoHandlerIds = Lists.newArrayList();
        // 找出待评分的考试记录，记下其处理人并设置为终止状态
        Stream.of(examineDys)
                .filter(examine -> ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examine.getString("examinestatus"))
                )
                .forEach(
                        examine -> {
                            // 考试记录id和该考试记录的待评分处理人放入map中
                            Map<Long, Long> map = Maps.newHashMap();
                            // 关闭考试记录，为该考试记录设置终止状态
                            map.put(examine.getLong("id"), examine.getLong("handler.id"));
                            // The map is added before the status changes, so the handler is kept
                            // even though the record itself is now terminated.
                            examHandlerIds.add(map);
                            // The status is set on the queried object itself.
                            // EXAMINE_SERVICE.updateDates saves it at the end, and records outside
                            // the filter keep their status.
                            examine.set("examinestatus", ExamineStatusEnum.EXAMINE_TERMINATE.getNumber());
                        }
                );
        // The list is logged before the task is submitted, and the list is not changed after that
        // point.
        logger.info("ApplyTerminateOp examHandlerIds ==== " + examHandlerIds);

        // 找出未处理的申诉记录，记下其处理人并设置为终止状态
        Stream.of(resoDys)
                .filter(reso -> ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(reso.getString("resostatus"))
                        || HRStringUtils.isEmpty(reso.getString("resostatus"))
                )
                .forEach(
                        reso -> {
                            // 申诉记录id和该申诉记录的处理人放入map中
                            Map<Long, Long> map = Maps.newHashMap();
                            // 关闭申诉，为该申诉记录设置终止状态
                            map.put(reso.getLong("id"), reso.getLong("handler.id"));
                            // An appeal qualifies when its status is the pending value or is
                            // empty. Both cases end up terminated and notified.
                            resoHandlerIds.add(map);
                            // The change stays on the queried object until
                            // RESO_SERVICE.updateDates saves it below.
                            reso.set("resostatus", ResolutionStatusEnum.RESOLUTION_STOP.getNumber());
                        }
                );
        // Only open appeals appear in this log; closed appeals were filtered out above.
        logger.info("ApplyTerminateOp resoHandlerIds ==== " + resoHandlerIds);

        // Unlike exams and appeals, arrangements are filtered inside the loop. An arrangement in
        // any other state is neither changed nor notified.
        Stream.of(arrangeDys).forEach(
                arrange -> {
                    // Arrangements in any of these three states qualify: started, checking or
                    // decision.
                    if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(arrange.getString("examinestatus"))
                            || ExamineArrangeEnum.ARRANGE_CHECKING.getNumber().equals(arrange.getString("examinestatus"))
                            || ExamineArrangeEnum.ARRANGE_DECISION.getNumber().equals(arrange.getString("examinestatus"))) {
                        Map<Long, List<Long>> map = Maps.newHashMap();
                        // arrangehandlers is a multi-valued base-data field. Each row's
                        // fbasedataid object carries the reviewer id.
                        DynamicObjectCollection examersCol = arrange.getDynamicObjectCollection("arrangehandlers");
                        // Every reviewer row of the arrangement is collected in order, so a
                        // reviewer listed twice gets two ids.
                        List<Long> examersAllList = examersCol
                            .stream()
                            .map(handler -> handler.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());
                        // 关联的申请单id和对应的考试安排记录待评审处理人放入map中
                        map.put(arrange.getLong("cerapply.id"), examersAllList);
                        // The map is keyed by the arrangement's bill id, not its own id, so the
                        // notice task can fetch reviewers with the bill id directly. Two
                        // arrangements of one bill give two maps.
                        arrangeHandlerIds.add(map);
                        // The examine status and billstatus change together, and
                        // ARRANGE_SERVICE.updateDates saves both at the end.
                        arrange.set("examinestatus", ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber());
                        arrange.set("billstatus", "F");
                    }
                }
        );
        // This is the last of the three handler lists. All three are complete before the notice
        // task is created.
        logger.info("ApplyTerminateOp arrangeHandlerIds ==== " + arrangeHandlerIds);

        //发送审批人通知消息
        applyTerminateOpSendMsgThreadPool.execute(() -> {
            // The task captures the bills and the three lists and runs on a pool thread. It is
            // submitted before the related records are saved, so it can run at the same time as
            // those saves.
            for (DynamicObject dataEntity : dataEntities) {
                //申请单终止的消息通知
                sendTerminateMessage(dataEntity, arrangeHandlerIds, examHandlerIds, resoHandlerIds);
            }
        });

        // 批量更新考试记录
        EXAMINE_SERVICE.updateDates(examineDys);
        // 批量更新申诉记录
        RESO_SERVICE.updateDates(resoDys);
        //批量更新考试安排记录
        ARRANGE_SERVICE.updateDates(arrangeDys);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This runs after the transaction that saved the bills and the related records.
        super.afterExecuteOperationTransaction(e);

        // 终止结束后，触发资格证书终止流程
        DynamicObject[] dataEntities = e.getDataEntities();
        // The primary keys of the operated bills are collected in order. They drive the follow-up
        // terminate_flow operation on caqm_cerapplybill, which runs with no extra options.
        Object[] pks = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerapplybill", pks, null);
    }


    /**
     * 修改相关业务的单据状态
     */
    private void modifyBillStatus(DynamicObject dataEntity) {
        // 月度考核设置终止
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(dataEntity.getString("selfassstatus"))) {
            // Only the pending value is changed, and any other self-assessment status is left as
            // it is.
            dataEntity.set("selfassstatus", EmpSelfStatusEnum.EMPSELF_STOP.getNumber());
        }

        // 待审核状态转为终止状态
        if (CerAuditStatusEnum.TO_AUDIT.getCode().equals(dataEntity.getString("cerauditstatus"))) {
            // A bill waiting for audit becomes audit-terminated. Other audit states, such as
            // finished ones, are kept.
            dataEntity.set("cerauditstatus", CerAuditStatusEnum.TER_AUDIT.getCode());
        }

        // 资格审核处理中转为终止
        if (QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(dataEntity.getString("qualstatus"))) {
            // Turning a pending qualification review into stop is what later makes
            // sendTerminateMessage notify the qualification reviewers.
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_STOP.getNumber());
        }
    }

    /**
     * 申请单终止的消息通知
     */
    private void sendTerminateMessage(DynamicObject applyInfo, List<Map<Long, List<Long>>> arrangeHandlerIds, List<Map<Long, Long>> examHandlerIds, List<Map<Long, Long>> resoHandlerIds) {
        // applyId is the bill id that every later notice and every handler-map lookup is matched
        // against.
        long applyId = applyInfo.getLong("id");
        logger.info("ApplyTerminateOp applyInfo.id ==== " + applyId);
        // terreason was set on this same object in the transaction, so the log shows the reason
        // that was written.
        logger.info("ApplyTerminateOp applyInfo.terreason ==== " + applyInfo.get("terreason"));
        // 终止状态的消息通知发送给 当前人员
        List<Long> userId = HRPI_SERVICE.getUserIdFromPersonId(applyInfo.getLong("person.id"),
                "person");
        // The applicant is notified with the caqm_empapplybill template. Every other notice below
        // goes through sendTemplateMessageNoBtn on caqm_cerapplybill with caqm_terminate_audit.
        MESSAGE_SERVICE.sendTemplateMessage(applyId, userId, "caqm_empapplybill",
                "caqm_terminate_person");


        // 发给当前人的上级
        long personId = applyInfo.getLong("person.id");
        // The applicant's person id is read again from the bill to look up the supervisor.
        Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
        // When the lookup returns an empty map, no supervisor notice is sent.
        if (!supervisorMap.isEmpty()) {
            // The supervisor's person id is taken from the map's person.id entry and unboxed to a
            // long.
            long superiorPersonId = (long) supervisorMap.get("person.id");
            // The supervisor person id is turned into user ids the same way as for the applicant.
            List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
            // The supervisor gets the audit-terminated template without a button.
            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, superiorIds, "caqm_cerapplybill",
                    "caqm_terminate_audit");
        }


        // 资格审核处理中时（终止事务中已转为终止状态），通知资格审核处理人
        if (HRStringUtils.equals(applyInfo.getString("qualstatus"), QualExamStatusEnum.QUALEXAM_STOP.getNumber())) {
            // 获取资格审核的处理人
            DynamicObject qualexamineDy = APPLY_SERVICE.queryApplyById("id, qualhandlers", applyId);
            // 审批人集合
            DynamicObjectCollection qualhandlersDyCol = qualexamineDy.getDynamicObjectCollection("qualhandlers");
            // 审批人ids
            List<Long> approvers = qualhandlersDyCol
                    .stream()
                    .map(qualexamine -> qualexamine.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            // The reviewer ids are read from the bill's qualhandlers rows through fbasedataid.id,
            // one id per row.
            logger.info("ApplyTerminateOp qualexamine approvers.ids ==== " + approvers);

            // The reviewers are notified only when qualstatus is stop at this point. The
            // transaction sets that value for pending reviews, and a bill that was already stopped
            // passes the check as well.
            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, approvers, "caqm_cerapplybill", "caqm_terminate_audit");
        }


        // Every arrangement map is probed with this bill's id, and the maps of other bills return
        // null.
        if (!CollectionUtils.isEmpty(arrangeHandlerIds)) {
            // A bill with two qualifying arrangements gets two sends, one for each reviewer list.
            arrangeHandlerIds.forEach(
                    arrangeIdHandlerMap -> {
                        //  若当前申请单id存在对应的待评审处理人，则直接通过该arrangeIdHandlerMap获取对应的待评审处理人handlerIdList
                        List<Long> handlerIdList = arrangeIdHandlerMap.get(applyId);
                        // A null list, meaning another bill's map, or an empty reviewer list sends
                        // nothing.
                        if (!CollectionUtils.isEmpty(handlerIdList)) {
                            // All reviewers of one arrangement are sent one call.
                            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, handlerIdList, "caqm_cerapplybill", "caqm_terminate_audit");
                        }
                    }
            );

        }

        // 通知属于当前申请单的考试记录的待评分处理人
        if (!CollectionUtils.isEmpty(examHandlerIds)) {
            // Exam maps are keyed by examine id, so each pending examine record is reloaded to
            // find its bill. For example, a batch of 2 bills with 3 pending exams makes 6 lookups
            // across the task.
            examHandlerIds.forEach(
                    examIdHandlerMap -> {
                        // 考试记录ids
                        Set<Long> examineIds = examIdHandlerMap.keySet();
                        // 考试记录id列表
                        List<Long> newExamineIds = new ArrayList<>(examineIds.size());

                        // The ids are copied into a list so they can be walked by index.
                        newExamineIds.addAll(examineIds);
                        // Each map holds one entry, so this loop runs once for each map.
                        for (int i = 0; i < newExamineIds.size(); i++) {
                            // 根据考试记录id查询其关联的申请单
                            Long examineId = newExamineIds.get(i);
                            // The bill id is not stored in the exam map, so it is fetched again
                            // here from the examine record.
                            DynamicObject examineInfo =
                                    EXAMINE_SERVICE.queryOneById("id,cerapply.id", examineId);
                            // 如果申请单id相等
                            if (applyInfo.getLong("id") == examineInfo.getLong("cerapply.id")) {
                                // The handler is read from the same map by the examine id that
                                // matched.
                                Long handlerId = examIdHandlerMap.get(newExamineIds.get(i));
                                // This send passes a single handler id, not a list, and uses the
                                // examine record's bill id, which equals applyId here.
                                MESSAGE_SERVICE.sendTemplateMessageNoBtn(
                                        examineInfo.getLong("cerapply.id"),
                                        handlerId,
                                        "caqm_cerapplybill",
                                        "caqm_terminate_audit"
                                );
                            }
                        }
                    }
            );
        }

        // 通知属于当前申请单的申诉记录的处理人
        if (!CollectionUtils.isEmpty(resoHandlerIds)) {
            // Appeal maps work like the exam maps: they are keyed by appeal id, and each appeal is
            // reloaded to match it to this bill.
            resoHandlerIds.forEach(
                    resoIdHandlerMap -> {
                        // 申诉记录ids
                        Set<Long> resoIds = resoIdHandlerMap.keySet();
                        // 申诉记录id列表
                        List<Long> newResoIds = new ArrayList<>(resoIds.size());

                        // The key set is copied into a list so that it can be read by index.
                        newResoIds.addAll(resoIds);
                        // One entry per map, so one lookup and at most one send for each appeal.
                        for (int i = 0; i < newResoIds.size(); i++) {
                            // 根据申诉记录id查询其关联的申请单
                            Long resoId = newResoIds.get(i);
                            // The appeal is queried only for its id and bill link.
                            DynamicObject resoInfo =
                                    RESO_SERVICE.queryOne("id,cerapply.id", resoId);
                            // 如果申请单id相等
                            if (applyInfo.getLong("id") == resoInfo.getLong("cerapply.id")) {
                                // The handler saved when the appeal was closed in the transaction
                                // is the one notified.
                                Long handlerId = resoIdHandlerMap.get(newResoIds.get(i));
                                // The appeal's bill id equals applyId here, because the check
                                // above matched them.
                                MESSAGE_SERVICE.sendTemplateMessageNoBtn(
                                        resoInfo.getLong("cerapply.id"),
                                        handlerId,
                                        "caqm_cerapplybill",
                                        "caqm_terminate_audit"
                                );
                            }
                        }
                    }
            );
        }
        // 活动链存在审核流程时直接给当前处理人发终止消息
        String chain = applyInfo.getString("actvchain");
        // The chain is treated as "->"-joined node keys. For example,
        // "caqm_cerapplybill->caqm_cerauditflowbill" splits into two nodes, and the second one
        // matches.
        String[] splitChain = chain.split("->");
        List<String> chainList = Arrays.asList(splitChain);
        // Only a whole node equal to caqm_cerauditflowbill triggers the workflow notice; a key
        // that merely contains it as part of a longer node does not.
        if (chainList.contains("caqm_cerauditflowbill")) {
            // Workflow approvers are looked up with the bill id, converted to a string, as the
            // business key.
            List<Long> approvers = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(applyId));
            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, approvers, "caqm_cerapplybill", "caqm_terminate_audit");
        }
    }
}
