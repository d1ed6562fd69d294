/*
 * Starts appeal arrangements in batch, inside the operation transaction. For each batch request it
 * takes the arrangement ids from its "appealentity" rows and loads those arrangements through
 * ArrangeService. It copies the group, appeal content, reviewers, resolver and review-meeting
 * fields from the matching row onto each arrangement. It then runs the shared submit processing in
 * AppealArrangeStartOp and saves the arrangements. The ids it loads are stored in an option
 * variable keyed by the request's primary key. afterExecuteOperationTransaction reads them back
 * with the same key, reloads the arrangements and sends each one's to-do messages, so the two
 * hooks must share one operation option.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

/**
 * @描述:复核安排批量发起申诉
 */
public class AppealArrangeBatchStartOp extends HRDataBaseOp {
    
    /**
     * Service instance fetched once per operation object; it is used both to save arrangements in
     * the transaction and to reload them afterwards.
     */
    private final AppealArrangeApplicationService APPEALRRANGE_SERVICE = ServiceFactory.getService(AppealArrangeApplicationService.class);
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each data entity's arrangements, set up, started and saved in turn.
        DynamicObject[] arrangeObjs = null;
        // Each request is handled on its own: arrangeObjs is replaced on every pass and never
        // carries data from one request to the next.
        for (DynamicObject dataEntity : dataEntities) {
            // 获取申诉人员
            DynamicObjectCollection empEntity = dataEntity.getDynamicObjectCollection("appealentity");
            // 获取发起申诉安排申请单主信息
            List<Long> arrangeIds = empEntity.stream().map(emp -> emp.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            // 获取申诉人员安排信息
            arrangeObjs = ArrangeService.getNoStartAppealArrangeData(arrangeIds);
            // The stored ids are those of the arrangements actually returned by the query, not the
            // ids requested from the rows, so later messages go only to arrangements that were
            // loaded here.
            List<Long> arrangeIdList = Arrays.stream(arrangeObjs).map(arrangeObj -> arrangeObj.getLong("id")).collect(Collectors.toList());
            // Each entity keeps its list in an option variable named with its id.
            // afterExecuteOperationTransaction reads this list back to send the messages.
            getOption().setVariableValue("arrangeIdList" + dataEntity.getPkValue(), SerializationUtils.serializeToBase64(arrangeIdList));
            // 反写申诉人员数据
            setArrangeData(arrangeObjs, dataEntity);
            // 安排数据加工，判断状态
            AppealArrangeStartOp.appealArrangeSubmitDataDeal(arrangeObjs);
            // Saving is skipped when the query returned nothing, but the empty id list has already
            // been stored, and the after-transaction hook then finds no arrangements and sends
            // nothing.
            if (arrangeObjs != null && arrangeObjs.length > 0) {
                APPEALRRANGE_SERVICE.updateDates(arrangeObjs);
            }
        }
    }
    
    /**
     * @描述:反写批量数据
     */
    private void setArrangeData(DynamicObject[] empArrangeObjs, DynamicObject dataEntity) {
        // Nothing to copy when no arrangements were loaded.
        if (empArrangeObjs == null || empArrangeObjs.length == 0) {
            return;
        }
        DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("appealentity");
        // Rows are indexed by arrangement id so each loaded arrangement finds its own settings;
        // Collectors.toMap throws IllegalStateException if two rows carry the same arrangement id.
        Map<Long, DynamicObject> batchArrangeInfoMap = entity.stream().collect(Collectors.toMap(row -> row.getLong("arrangeinfo_entry.id"), Function.identity()));
        for (DynamicObject empObj : empArrangeObjs) {
            Long arrangeInfoId = empObj.getLong("id");
            DynamicObject batchArrangeInfoObj = batchArrangeInfoMap.get(arrangeInfoId);
            // 职能组
            empObj.set("appealgroup", batchArrangeInfoObj.getLong("group_entry.id"));
            // 申诉内容
            empObj.set("resocontent", batchArrangeInfoObj.getString("resocontent"));
            // Reviewer entry rows of the arrangement; the same collection's row type is reused
            // below to build a temporary resolver row.
            DynamicObjectCollection empExamerColl = empObj.getDynamicObjectCollection("examerentity");
            // 申诉会评标志
            boolean judgesEval = batchArrangeInfoObj.getBoolean("judgeseval");
            empObj.set("judgeseval", judgesEval);
            // Reviewer data is rebuilt only when the row asks for a joint review; otherwise the
            // arrangement's existing reviewer rows and text are left as they were.
            if (judgesEval) {
                // 复核人entry
                empExamerColl.clear();
                // 处理真实用户
                List<Long> examerIds = batchArrangeInfoObj.getDynamicObjectCollection("examer_entry").stream().map(examerEntry -> examerEntry.getLong("fbasedataid_id")).collect(Collectors.toList());
                // Employee-type reviewers are filled into the cleared collection first by
                // setCerMemberInfo, so they come before the BOS-user reviewers appended below.
                if (HRCollUtil.isNotEmpty(examerIds)) {
                    ArrangeService.setCerMemberInfo(examerIds, empExamerColl, null);
                }
                // 复核人BOS用户
                DynamicObjectCollection bosExamerCollObj = batchArrangeInfoObj.getDynamicObjectCollection("bos_examer_entry");
                if (HRCollUtil.isNotEmpty(bosExamerCollObj)) {
                    // Each BOS user becomes one reviewer row marked isemp "0", with its id stored
                    // both as the text view id and as the user reference.
                    for (DynamicObject batchBosExamer : bosExamerCollObj) {
                        DynamicObject empBosExamer = empExamerColl.addNew();
                        DynamicObject basedataObj = batchBosExamer.getDynamicObject("fbasedataid");
                        // 复核人名称
                        empBosExamer.set("examername", basedataObj.getString("name"));
                        // 复核人编号
                        empBosExamer.set("examernum", basedataObj.getString("number"));
                        // 复核人Id
                        empBosExamer.set("cergroupviewid", basedataObj.getString("id"));
                        // bos用户是否为员工类人员-否
                        empBosExamer.set("isemp", "0");
                        // 复核人BOS用户
                        empBosExamer.set("entityexamerbosuser", basedataObj.getLong("id"));
                    }
                }
                // 复核人安排文本
                String examerNameStr = empExamerColl.stream().map(examerEntry -> examerEntry.getString("examername")).collect(Collectors.joining(";"));
                // The reviewer text joins every reviewer name in row order with ";", e.g. rows
                // named A, B and C give "A;B;C".
                empObj.set("examertxt", examerNameStr);
            }
            // 裁决人
            Long cerResoerId = batchArrangeInfoObj.getLong("resoer_entry.id");
            // A missing or zero resolver id leaves the employee resolver fields unchanged.
            if (cerResoerId != null && cerResoerId != 0) {
                // 裁决人
                empObj.set("resoerf7", cerResoerId);
                // 处理员工工号,人员类型
                DynamicObject resoerObj = new DynamicObject(empExamerColl.getDynamicObjectType());
                // The single resolver id is passed in a one-element list.
                ArrangeService.setCerMemberInfo(Lists.newArrayList(cerResoerId), null, resoerObj);
                // 裁决人员工工号
                empObj.set("empresoer", resoerObj.getString("examemployee"));
                // 裁决人人员类型
                empObj.set("cttresoer", resoerObj.getString("ctteeper"));
                // 裁决人安排文本
                empObj.set("resortxt", resoerObj.getString("examername"));
            }
    
            // When an admin resolver is present it is applied after the employee resolver, so its
            // name overwrites resortxt and empresoer is cleared. resoerf7 and cttresoer keep
            // whatever the block above set.
            DynamicObject bosResoerObj = batchArrangeInfoObj.getDynamicObject("bos_resoer_entry");
            // 管理员裁决人
            if (!HRObjectUtils.isEmpty(bosResoerObj)) {
                // 员工工号
                empObj.set("empresoer", null);
                // 裁决人Id
                empObj.set("bos_resoerf7", bosResoerObj.getLong("id"));
                // 裁决人安排文本
                empObj.set("resortxt", bosResoerObj.getString("name"));
            }
            // 会评信息
            empObj.set("reviewform", batchArrangeInfoObj.getLong("reviewform_entry.id"));
            // Review-meeting start time, duration and location are copied as they are, including
            // null or zero values.
            empObj.set("reviewbegintime", batchArrangeInfoObj.getDate("reviewbegintime_entry"));
            empObj.set("reviewduration", batchArrangeInfoObj.getInt("reviewduration_entry"));
            empObj.set("reviewlocation", batchArrangeInfoObj.getString("reviewlocation_entry"));
            // 职能组
            empObj.set("appealgroup", batchArrangeInfoObj.getLong("group_entry.id"));
        }
    }
    
    /**
     * Runs after the transaction has committed, so the arrangements reloaded here carry the values
     * saved in beginOperationTransaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each data entity reads back its own id list.
            String arrangeIdListStr = getOption().getVariableValue("arrangeIdList" + dataEntity.getPkValue());
            List<Long> arrangeIdList = SerializationUtils.deSerializeFromBase64(arrangeIdListStr);
            // Reloads the arrangements with an explicit field list covering status, people,
            // reviewer rows, resolver and review-meeting fields; these are the fields passed on to
            // sendMsg.
            DynamicObject[] arrangeByIdObj = APPEALRRANGE_SERVICE.queryArrByIds("id,arrangestatus,handletime,billstatus,auditstatus,modifier,modifytime,billno,person,appealgroup,org,"
                    + "cerapply,cerappeal,cerstand,cerlevel,actvid,instanceid,cttresoer,examerentity.ctteeper,resocontent,judgeseval,examerentity.examperson,examerentity.examemployee,"
                    + "examerentity.examername,examerentity.examernum,examerentity.cergroupviewid,examerentity.isemp,empresoer,examertxt,resortxt,resoerf7,bos_examerf7,examerentity.entityexamerbosuser,"
                    + "reviewform,reviewbegintime,reviewduration,reviewlocation,bos_resoerf7", arrangeIdList);
            // Requests whose arrangements could not be reloaded send no messages, and the loop
            // moves on to the next request.
            if (arrangeByIdObj == null || arrangeByIdObj.length == 0) {
                continue;
            }
            // 发送个人待办
            AppealArrangeStartOp.sendMsg(arrangeByIdObj);
        }
    }
}
