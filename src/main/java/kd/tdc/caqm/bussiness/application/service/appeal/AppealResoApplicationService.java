/*
 * Looks up, creates, deletes and saves appeal resolution bills. generateDy builds and immediately
 * saves a pending bill for the judge of an appeal arrangement. trigger, for every pending bill of
 * that arrangement, optionally rewrites the exam-result entry from the appeal's exam bills and
 * then sends the judge a to-do. Lookup by appeal falls back to the appeal's arrangements when no
 * bill links to the appeal directly.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;

/**
 * 申诉裁决服务：申诉裁决单 caqm_appealresobill，经 cerappealarr 关联申诉安排（caqm_appealarrange），
 * 经 cerappeal 关联申诉单，经 cerapply 关联认证申请单
 */
public class AppealResoApplicationService {
    /** 申诉裁决单 */
    public static final String ENTITY_APPEAL_RESO = "caqm_appealresobill";
    /** 裁决待办的消息模板 */
    public static final String TEMPLATE_APPEAL_RESO = "caqm_appealreso";

    private final EntityDao resoDao = new EntityDao(ENTITY_APPEAL_RESO);
    /**
     * Used only for the fallback in queryResoByAppealId.
     */
    private final EntityDao arrangeDao = new EntityDao(AppealArrangeApplicationService.ENTITY_APPEAL_ARRANGE);
    private final MessageService messageService = ServiceFactory.getService(MessageService.class);

    /**
     * 按 id 查询裁决单，查不到时返回 null
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return resoDao.queryOne(fields, id);
    }

    /**
     * 申诉单的裁决单：按裁决单上的申诉单查，查不到时按该申诉单的申诉安排查；都查不到时返回 null
     */
    public DynamicObject queryResoByAppealId(String fields, long appealId) {
        // The direct link on the bill is tried first.
        DynamicObject reso = resoDao.queryFirst(fields, new QFilter("cerappeal", "=", appealId));
        if (reso != null) {
            return reso;
        }
        // The fallback collects the ids of all arrangements of the appeal, and the first bill
        // linked to any of them is returned.
        List<Long> arrangeIds = Arrays.stream(arrangeDao.query("id", new QFilter("cerappeal", "=", appealId)))
                .map(arrange -> arrange.getLong("id")).collect(Collectors.toList());
        return resoDao.queryFirst(fields, new QFilter("cerappealarr", "in", arrangeIds));
    }

    /**
     * 申诉安排的裁决单，查不到时返回 null
     */
    public DynamicObject queryResoByArrId(String fields, Long arrangeId) {
        return resoDao.queryFirst(fields, new QFilter("cerappealarr", "=", arrangeId));
    }

    /**
     * 查询这些认证申请单的裁决单
     */
    public DynamicObject[] queryDataByApplyIds(String fields, List<Long> applyIds) {
        return resoDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 删除裁决单
     */
    public void deleteResoBill(DynamicObject reso) {
        // Deletes by the primary key of the given object.
        resoDao.delete(new Object[]{reso.getPkValue()});
    }

    /**
     * 生成并保存申诉安排的待裁决单，处理人为裁决人用户
     *
     * @param userId  裁决人用户id
     * @param arrange 申诉安排
     * @return 保存后的裁决单
     */
    public DynamicObject generateDy(long userId, DynamicObject arrange) {
        // Unlike the review resolution service, there is no check for a judge id of 0, and the
        // bill is saved before it is returned.
        DynamicObject reso = resoDao.newObject();
        reso.set("billno", arrange.getString("billno"));
        reso.set("handler", userId);
        reso.set("person", DynamicObject.copyValue(arrange.get("person")));
        reso.set("cerappeal", DynamicObject.copyValue(arrange.get("cerappeal")));
        reso.set("cerapply", DynamicObject.copyValue(arrange.get("cerapply")));
        reso.set("cerstand", DynamicObject.copyValue(arrange.get("cerstand")));
        reso.set("cerlevel", DynamicObject.copyValue(arrange.get("cerlevel")));
        reso.set("resocontent", arrange.getString("resocontent"));
        // 申诉安排引用：id 和单据编号
        DynamicObject arrangeRef =
                new DynamicObject(new DynamicObjectType(AppealArrangeApplicationService.ENTITY_APPEAL_ARRANGE));
        arrangeRef.set("id", arrange.getLong("id"));
        arrangeRef.set("billno", arrange.getString("billno"));
        reso.set("cerappealarr", arrangeRef);
        // New bills start in RESOLUTION_NO, the status trigger selects.
        reso.set("appealresostatus", AppealResoStatusEnum.RESOLUTION_NO.getNumber());
        resoDao.save(reso);
        return reso;
    }

    /**
     * 启动裁决：需要测评且有测评单时，把测评结果写到待裁决单的测评结果分录上；再给裁决人发待办
     *
     * @param exams      该申诉的测评单，无测评时为 null
     * @param arrangeId  申诉安排id
     * @param judgesEval 是否经过测评
     */
    public void trigger(DynamicObject[] exams, long arrangeId, boolean judgesEval) {
        // The filter already leaves out resolved and stopped bills, so only pending bills of this
        // arrangement are handled.
        DynamicObject[] resos = resoDao.query("id,handler,examresultentry", new QFilter("cerappealarr", "=", arrangeId)
                .and("appealresostatus", "=", AppealResoStatusEnum.RESOLUTION_NO.getNumber()));
        for (DynamicObject reso : resos) {
            // Both a true judgesEval and a non-null exams array are needed; otherwise the entry
            // stays as is and the bill is not saved, though the to-do is still sent.
            if (judgesEval && exams != null) {
                DynamicObjectCollection examRows = reso.getDynamicObjectCollection("examresultentry");
                // The entry is cleared before it is refilled, so repeated triggering replaces the
                // rows rather than appending to them.
                examRows.clear();
                for (DynamicObject exam : exams) {
                    DynamicObject examRow = examRows.addNew();
                    examRow.set("appealexam", exam.getLong("id"));
                    examRow.set("examer", exam.getLong("handler"));
                    examRow.set("appealexamresult", exam.get("appealexamresult"));
                }
                // The bill is saved only when its entry was rewritten.
                resoDao.save(reso);
            }
            // Every pending bill's handler gets a to-do, whether or not its entry changed.
            messageService.sendTemplateMessage(reso.getLong("id"), reso.getLong("handler"), ENTITY_APPEAL_RESO,
                    TEMPLATE_APPEAL_RESO);
        }
    }

    /**
     * 批量保存裁决单
     */
    public void updateData(DynamicObject[] bills) {
        // Saves the given resolution bills in one batch.
        resoDao.save(bills);
    }
}
