/*
 * Starts organization batch exam arrangements. In the transaction, each batch entity's detail rows
 * supply arrangement ids. The arrangements still waiting to start are loaded, get group, examiner,
 * reviewer and review settings copied from their matching row, and are then submitted and saved
 * together. Each entity's arrangement ids are stored as an operation variable. After the
 * transaction, afterExecuteOperationTransaction reads them back, messages the examiners and
 * triggers processing for the applies that call returns. The two hooks share state only through
 * those variables.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

/**
 * 组织批量操作-开始
 */
public class ArrangeBatchStartOp extends HRDataBaseOp {

    private static final ArrangeApplicationService APPLYARR_SERVICE = (ArrangeApplicationService) ServiceFactory.getService(ArrangeApplicationService.class);
    private final ResoApplicationService RESOLUTE_SERVICE = (ResoApplicationService) ServiceFactory.getService(ResoApplicationService.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each entity replaces it; allArrangeObjs gathers every entity's arrangements for the calls
        // after the loop.
        DynamicObject[] arrangeObjs = null;
        List<DynamicObject> allArrangeObjs = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            // 先获取 资格考试批量安排详情中已保存待开始的状态
            DynamicObjectCollection empEntry = dataEntity.getDynamicObjectCollection("examerentity");
            List<Long> arrangeIds =
                empEntry.stream().map(emp -> emp.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            // 通过资格考试批量安排的明细中的组织批量安排的id获取组织批量安排的数据
            arrangeObjs = ArrangeService.getNoStartArrangeData(arrangeIds);
            // 记录安排id，供事务提交后发送消息使用
            List<Long> arrangeIdList =
                Arrays.stream(arrangeObjs).map(a -> a.getLong("id")).collect(Collectors.toList());
            // The ids travel as a Base64 string in an operation variable because messages are sent
            // in afterExecuteOperationTransaction. Each entity keeps its own value, keyed by its id.
            getOption().setVariableValue("arrangeIdList" + dataEntity.getLong("id"), SerializationUtils.serializeToBase64(arrangeIdList));
            // 将资格考试批量安排的数据赋值到组织批量安排的各种数据中
            setArrangeData(arrangeObjs, dataEntity);
            // The same objects setArrangeData changed are collected, so the submit and update
            // after the loop see the copied values.
            allArrangeObjs.addAll(Arrays.asList(arrangeObjs));
        }
        // From here arrangeObjs holds every entity's arrangements; with no entities it is an empty
        // array, not null.
        arrangeObjs = allArrangeObjs.toArray(new DynamicObject[0]);
        // 提交处理组织批量安排的数据，然后更新
        APPLYARR_SERVICE.cerArrangeSubmitDataDeal(arrangeObjs);
        // updateDates runs only when at least one arrangement was found, while the submit step
        // above is called even with an empty array.
        if (arrangeObjs != null && arrangeObjs.length > 0) {
            APPLYARR_SERVICE.updateDates(arrangeObjs);
        }

    }

    /**
     * 将资格考试批量安排的数据明细数据赋值处理到，组织批量安排的组织批量安排明细数据中，getNoStartArrangeData是组织批量安排的数据
     *
     * @param empArrangeObjs 组织批量安排的数据
     * @param dataEntity     资格考试批量安排
     */

    private void setArrangeData(DynamicObject[] empArrangeObjs, DynamicObject dataEntity) {
        // Nothing is copied when no arrangement is pending start; the entity's id variable was
        // already written before this call.
        if (empArrangeObjs == null || empArrangeObjs.length == 0) {
            return;
        }
        // 明细数据
        DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("examerentity");
        // Rows are keyed by their arrangement id so each arrangement finds the batch row it came
        // from; Collectors.toMap throws IllegalStateException if two rows share an arrangement id.
        Map<Long, DynamicObject> batchArrangeInfoMap =
            entity.stream().collect(Collectors.toMap(row -> row.getLong("arrangeinfo_entry.id"), Function.identity()));

        for (DynamicObject empObj : empArrangeObjs) {
            Long arrangeInfoId = empObj.getLong("id");
            // batchArrangeInfoObj是网页端的组织批量安排的数据
            DynamicObject batchArrangeInfoObj = batchArrangeInfoMap.get(arrangeInfoId);
            empObj.set("cergroup", batchArrangeInfoObj.getLong("group_entry.id"));
            empObj.set("resocontent", batchArrangeInfoObj.getString("resocontent"));
            // 判题组
            DynamicObjectCollection empExamerColl = empObj.getDynamicObjectCollection("examerentity");
            boolean judgesEval = batchArrangeInfoObj.getBoolean("judgeseval");
            empObj.set("judgeseval", judgesEval);
            // With judges evaluation on, the examiner list is rebuilt from scratch: employee
            // examiners come first through setCerMemberInfo, then platform users from
            // bos_examer_entry. With it off, the existing examiners and examertxt are left as they
            // were.
            if (judgesEval) {
                empExamerColl.clear();
                List<Long> examerIds = batchArrangeInfoObj.getDynamicObjectCollection("examer_entry").stream()
                    .map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                if (HRCollUtil.isNotEmpty(examerIds)) {
                    ArrangeService.setCerMemberInfo(examerIds, empExamerColl, null);
                }
                DynamicObjectCollection bosExamerCollObj =
                    batchArrangeInfoObj.getDynamicObjectCollection("bos_examer_entry");
                if (HRCollUtil.isNotEmpty(bosExamerCollObj)) {
                    for (DynamicObject batchBosExamer : bosExamerCollObj) {
                        DynamicObject empBosExamer = empExamerColl.addNew();
                        DynamicObject basedataObj = batchBosExamer.getDynamicObject("fbasedataid");
                        empBosExamer.set("examername", basedataObj.getString("name"));
                        empBosExamer.set("examernum", basedataObj.getString("number"));
                        empBosExamer.set("cergroupviewid", basedataObj.getString("id"));
                        // Rows added from bos_examer_entry are marked as non-employees with isemp
                        // "0", and keep the user id both as text in cergroupviewid and as a long
                        // in entityexamerbosuser.
                        empBosExamer.set("isemp", "0");
                        empBosExamer.set("entityexamerbosuser", basedataObj.getLong("id"));
                    }
                }
                // examertxt joins every examiner name in list order with semicolons; for example,
                // employees A and B plus user C give "A;B;C".
                String examerNameStr = empExamerColl.stream().map(d -> d.getString("examername"))
                    .collect(Collectors.joining(";"));
                empObj.set("examertxt", examerNameStr);
            }

            // 复核人
            Long cerResoerId = batchArrangeInfoObj.getLong("resoer_entry.id");
            // A reviewer id of 0 means none was chosen, so the employee reviewer fields are not
            // touched.
            if (cerResoerId != null && cerResoerId != 0L) {
                empObj.set("resoer", cerResoerId);
                // A detached row of the examiner entry type is passed to setCerMemberInfo with a
                // null collection. Its examemployee, ctteeper and examername values are then read
                // back into the reviewer fields.
                DynamicObject resoerObj = new DynamicObject(empExamerColl.getDynamicObjectType());
                ArrangeService.setCerMemberInfo(Lists.newArrayList(cerResoerId), null,
                    resoerObj);
                empObj.set("empresoer", resoerObj.getString("examemployee"));
                empObj.set("cttresoer", resoerObj.getString("ctteeper"));
                empObj.set("resoertxt", resoerObj.getString("examername"));
            }
            DynamicObject bosResoerObj = batchArrangeInfoObj.getDynamicObject("bos_resoer_entry");
            // The platform-user reviewer is applied after the employee one. When both are set, it
            // wins for resoertxt and empresoer is cleared, while resoer and cttresoer keep the
            // employee values.
            if (!HRObjectUtils.isEmpty(bosResoerObj)) {
                empObj.set("empresoer", null);
                empObj.set("bos_resoer", bosResoerObj.getLong("id"));
                empObj.set("resoertxt", bosResoerObj.getString("name"));
            }
            // The review form, start time, duration and location are copied on every pass,
            // whatever the judges evaluation setting.
            empObj.set("reviewform", batchArrangeInfoObj.getLong("reviewform_entry.id"));
            empObj.set("reviewbegintime", batchArrangeInfoObj.getDate("reviewbegintime_entry"));
            empObj.set("reviewduration", batchArrangeInfoObj.getInt("reviewduration_entry"));
            empObj.set("reviewlocation", batchArrangeInfoObj.getString("reviewlocation_entry"));
            empObj.set("cergroup", batchArrangeInfoObj.getLong("group_entry.id"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Reads the ids this entity saved during the transaction.
            String arrangeIdListStr = getOption().getVariableValue("arrangeIdList" + dataEntity.getLong("id"));
            // The cast restores the list serialized in beginOperationTransaction; the key must
            // match the one written there, "arrangeIdList" followed by the entity id.
            List<Long> arrangeIdList = (List<Long>) SerializationUtils.deSerializeFromBase64(arrangeIdListStr);
            // Every apply id returned after the examiner messages is passed to triggerReso with a
            // null first argument.
            List<Long> noExamProcessApplyIdList = APPLYARR_SERVICE.batchSendMsgToExamer(arrangeIdList);
            // 这里触发分发
            if (HRCollUtil.isNotEmpty(noExamProcessApplyIdList)) {
                noExamProcessApplyIdList.forEach(applyId -> RESOLUTE_SERVICE.triggerReso(null, applyId));
            }
        }
    }

}
