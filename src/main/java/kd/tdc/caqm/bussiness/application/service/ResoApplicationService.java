/*
 * Reads, builds and updates resolution bills, one per review arrangement, and hands them to the
 * resolution judge. getUserId finds the judge's user from an arrangement. generateDy builds an
 * unsaved pending bill for that user, and saveOne stores it. Later, triggerReso rewrites the
 * review-result entry on each unprocessed bill of an application, saves the bill and sends its
 * handler a to-do. A second dao reads certification group rows to map committee members to users.
 * The HR and message services are looked up from ServiceFactory once per instance.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;

/**
 * 决议服务：决议单 caqm_cerresolution，每个评审安排一张，经 examschedule 关联评审安排（caqm_examschedule），
 * 经 cerapply 关联认证申请单；处理人为决议评委的用户
 */
public class ResoApplicationService {
    /** 决议单 */
    public static final String ENTITY_RESOLUTION = "caqm_cerresolution";
    /** 决议待办的消息模板 */
    public static final String TEMPLATE_RESOLUTION = "caqm_cerresolution";

    /**
     * All lookups below filter this dao on reference fields such as cerapply and examschedule.
     */
    private final EntityDao resoDao = new EntityDao(ENTITY_RESOLUTION);
    /**
     * Read only by getUserId, to find a committee member's user when the arrangement did not carry
     * it.
     */
    private final EntityDao groupDao = new EntityDao(ArrangeApplicationService.ENTITY_CER_GROUP);
    private final HrpiService hrpiService = ServiceFactory.getService(HrpiService.class);
    private final MessageService messageService = ServiceFactory.getService(MessageService.class);

    /**
     * 按 id 查询决议单，查不到时返回 null
     */
    public DynamicObject queryOne(String fields, Object id) {
        return resoDao.queryOne(fields, id);
    }

    /**
     * 查询这些认证申请单的决议单
     */
    public DynamicObject[] queryDataByApplyIds(String fields, List<Long> applyIds) {
        // Matches every bill whose application is in the list, so one call can return several
        // bills per application.
        return resoDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 查询一张认证申请单的决议单
     *
     * @param applyId 认证申请单id
     */
    public DynamicObject[] queryByApplyId(String fields, long applyId) {
        return resoDao.query(fields, new QFilter("cerapply", "=", applyId));
    }

    /**
     * 评审安排的决议单，查不到时返回 null
     */
    public DynamicObject queryResoluteInfo(String fields, Long arrangeId) {
        // queryFirst returns a single bill even if several reference the same arrangement.
        return resoDao.queryFirst(fields, new QFilter("examschedule", "=", arrangeId));
    }

    /**
     * 删除决议单
     */
    public void deleteResoBill(DynamicObject reso) {
        // Deletes by the primary key of the given object, so reso must carry its pk.
        resoDao.delete(new Object[]{reso.getPkValue()});
    }

    /**
     * 决议评委的用户：依次取指定字段上的用户（bos_ 开头的字段，如 bos_resoer、bos_resoerf7，引用用户；
     * resoer、resoerf7 引用认证组成员，不取），委员 cttresoer 的用户，员工 empresoer（人员）的用户
     *
     * @param arrange       评审安排或申诉安排
     * @param rulerFieldKey 决议评委字段
     * @return 用户id，没有时为 0
     */
    public long getUserId(DynamicObject arrange, String rulerFieldKey) {
        // The direct field is used only when its key starts with bos_ and its value is non-zero;
        // for example, key "resoer" skips straight to the committee member, even when set.
        if (rulerFieldKey.startsWith("bos_") && arrange.getLong(rulerFieldKey) != 0L) {
            return arrange.getLong(rulerFieldKey);
        }
        // The member's user comes through the dotted path, and the member id comes from the
        // reference itself; both read 0 when unset.
        long userId = arrange.getLong("cttresoer.bosuser");
        long memberId = arrange.getLong("cttresoer");
        // The group lookup runs only when a member is set but its user did not come with the
        // arrangement.
        if (userId == 0L && memberId != 0L) {
            // 委员只有 id 时，到认证组成员分录中取其用户
            DynamicObject group = groupDao.queryFirst("id,certcentry", new QFilter("certcentry.id", "=", memberId));
            if (group != null) {
                userId = group.getDynamicObjectCollection("certcentry").stream()
                        .filter(member -> member.getLong("id") == memberId)
                        .mapToLong(member -> member.getLong("bosuser")).findFirst().orElse(0L);
            }
        }
        // The employee fallback runs only after the field, the committee member and the group
        // lookup all give 0; the first user of the person wins.
        if (userId == 0L && arrange.getLong("empresoer") != 0L) {
            List<Long> userIds = hrpiService.getUserIdFromPersonId(arrange.getLong("empresoer"), "person");
            userId = userIds.isEmpty() ? 0L : userIds.get(0);
        }
        return userId;
    }

    /**
     * 生成（不保存）评审安排的待决议单
     *
     * @param userId  决议评委的用户id
     * @param arrange 评审安排
     * @return 决议单；没有决议评委（0）时为 null
     */
    public DynamicObject generateDy(long userId, DynamicObject arrange) {
        // A judge id of 0 means there is no judge; nothing is built and the caller receives null.
        if (userId == 0L) {
            return null;
        }
        // The bill is not persisted here; the caller must pass it to saveOne.
        DynamicObject reso = resoDao.newObject();
        reso.set("billno", arrange.getString("billno"));
        reso.set("handler", userId);
        // Person, application, standard and level are carried over from the arrangement through
        // DynamicObject.copyValue.
        reso.set("person", DynamicObject.copyValue(arrange.get("person")));
        reso.set("cerapply", DynamicObject.copyValue(arrange.get("cerapply")));
        reso.set("cerstand", DynamicObject.copyValue(arrange.get("cerstand")));
        reso.set("cerlevel", DynamicObject.copyValue(arrange.get("cerlevel")));
        reso.set("resocontent", arrange.getString("resocontent"));
        // 评审安排引用：id 和单据编号
        DynamicObject arrangeRef = new DynamicObject(new DynamicObjectType(ArrangeApplicationService.ENTITY_ARRANGE));
        arrangeRef.set("id", arrange.getLong("id"));
        arrangeRef.set("billno", arrange.getString("billno"));
        reso.set("examschedule", arrangeRef);
        // New bills start as RESOLUTION_NO, the status triggerReso treats as unprocessed.
        reso.set("resostatus", ResolutionStatusEnum.RESOLUTION_NO.getNumber());
        reso.set("createtime", new Date());
        return reso;
    }

    /**
     * 保存（插入）决议单
     */
    public void saveOne(DynamicObject reso) {
        resoDao.save(reso);
    }

    /**
     * 转决议：把认证申请单未处理的决议单交给决议评委。有评审单时，先把评审结果写到决议单的评审结果分录上；
     * 再给处理人发待办
     *
     * @param examines 该申请单的评审单，无评审时为 null
     * @param applyId  认证申请单id
     */
    public void triggerReso(DynamicObject[] examines, long applyId) {
        // Loads only what this loop reads or rewrites: id, handler, status and the result entry.
        DynamicObject[] resos = resoDao.query("id,handler,resostatus,examresultentry",
                new QFilter("cerapply", "=", applyId));
        for (DynamicObject reso : resos) {
            String resoStatus = reso.getString("resostatus");
            // 空状态也算未处理
            if (resoStatus != null && !resoStatus.isEmpty()
                    && !ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
                continue;
            }
            // With null examines the existing entry rows stay as they are; the bill is still saved
            // and its handler notified.
            if (examines != null) {
                DynamicObjectCollection examRows = reso.getDynamicObjectCollection("examresultentry");
                // The entry is cleared before it is refilled, so triggering twice with two
                // examines leaves exactly two rows, not four.
                examRows.clear();
                for (DynamicObject examine : examines) {
                    DynamicObject examRow = examRows.addNew();
                    examRow.set("examine", examine.getLong("id"));
                    examRow.set("examer", examine.getLong("handler"));
                    examRow.set("examineresult", examine.get("examineresult"));
                }
            }
            // The bill is saved before the message goes out, so the to-do points at stored data.
            reso.set("modifytime", new Date());
            resoDao.save(reso);
            messageService.sendTemplateMessage(reso.getLong("id"), reso.getLong("handler"), ENTITY_RESOLUTION,
                    TEMPLATE_RESOLUTION);
        }
    }

    /**
     * 批量保存决议单
     */
    public void updateDates(DynamicObject[] resos) {
        // All bills go to the store in one batch save.
        resoDao.save(resos);
    }
}
