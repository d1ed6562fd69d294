/*
 * Loads review and appeal arrangements that still wait to start, groups all waiting review
 * arrangements by person and certification, and copies certification group members onto judge
 * rows. Each query goes through a static EntityDao for its entity. Member rows are looked up by
 * entry id across groups and then filled in the caller's order, with the HR person service
 * supplying a user for employee members that have none.
 */
package kd.tdc.caqm.bussiness.formservice.examine;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 安排表单服务：待启动的评审安排（caqm_examschedule）和申诉安排（caqm_appealarrange），
 * 认证组（caqm_cergroup）成员填到评委分录
 */
public final class ArrangeService {
    private static final EntityDao ARRANGE_DAO = new EntityDao(ArrangeApplicationService.ENTITY_ARRANGE);
    private static final EntityDao APPEAL_ARRANGE_DAO =
            new EntityDao(AppealArrangeApplicationService.ENTITY_APPEAL_ARRANGE);
    private static final EntityDao GROUP_DAO = new EntityDao(ArrangeApplicationService.ENTITY_CER_GROUP);
    private static final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);

    private ArrangeService() {
    }

    /**
     * 这些评审安排中仍待启动的
     *
     * @param arrangeIds 评审安排id
     * @return 含评委分录 examerentity 的完整安排，不为 null
     */
    public static DynamicObject[] getNoStartArrangeData(Collection<Long> arrangeIds) {
        // Both filters apply together, so passed ids whose examinestatus is not the waiting code
        // are dropped without error; callers that need to notice them must compare lengths.
        return ARRANGE_DAO.query("id,billno,person,examinestatus,judgeseval,cerapply,examerentity",
                new QFilter("id", "in", arrangeIds),
                new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber()));
    }

    /**
     * 这些申诉安排中仍待启动的
     *
     * @param arrangeIds 申诉安排id
     * @return 完整的申诉安排，不为 null
     */
    public static DynamicObject[] getNoStartAppealArrangeData(Collection<Long> arrangeIds) {
        // Same filtering on arrangestatus; unlike the review query, the select list has no
        // cerapply.
        return APPEAL_ARRANGE_DAO.query("id,billno,person,arrangestatus,judgeseval,examerentity",
                new QFilter("id", "in", arrangeIds),
                new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber()));
    }

    /**
     * 全部待启动的评审安排，按 员工姓名+工号+认证标准名称+认证等级名称 分组
     *
     * @return 不为 null
     */
    public static Map<String, List<DynamicObject>> arrangeWaitStartMap() {
        DynamicObject[] arranges = ARRANGE_DAO.query("id,person.name,person.number,cerstand.name,cerlevel.name",
                new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber()));
        // The key is the four texts joined with no separator, with null read as empty; e.g. name
        // "A", number "E01", standard "S" and level "L3" give "AE01SL3". LinkedHashMap keeps
        // groups in the order their first arrangement came back.
        return Arrays.stream(arranges).collect(Collectors.groupingBy(
                arrange -> CommUtils.appendStr(arrange.getString("person.name"), arrange.getString("person.number"),
                        arrange.getString("cerstand.name"), arrange.getString("cerlevel.name")),
                LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 把认证组成员（certcentry 行）填到评委行：examername、examernum、cergroupviewid（成员id）、isemp；
     * 员工成员填 examemployee（人员），其他成员填 ctteeper（成员，含其用户 bosuser）；entityexamerbosuser 为成员的用户
     *
     * @param memberIds   认证组成员id
     * @param targetEntry 不为 null 时，每个成员追加一行
     * @param targetRow   不为 null 时，填这一行
     */
    public static void setCerMemberInfo(List<Long> memberIds, DynamicObjectCollection targetEntry,
            DynamicObject targetRow) {
        Map<Long, DynamicObject> members = new LinkedHashMap<>();
        // The filter matches whole groups that hold any wanted id, so every row of those groups
        // lands in the map; the loop below picks only the requested ids.
        for (DynamicObject group : GROUP_DAO.query("id,certcentry", new QFilter("certcentry.id", "in", memberIds))) {
            group.getDynamicObjectCollection("certcentry").forEach(member -> members.put(member.getLong("id"), member));
        }
        // Walking memberIds rather than the map keeps the caller's order, and a duplicated id is
        // filled twice.
        for (Long memberId : memberIds) {
            DynamicObject member = members.get(memberId);
            if (member == null) {
                continue;
            }
            // With both targets given, each member gets a new appended row and also overwrites
            // targetRow, so targetRow ends up holding the last member found.
            if (targetEntry != null) {
                fillExamer(targetEntry.addNew(), member);
            }
            if (targetRow != null) {
                fillExamer(targetRow, member);
            }
        }
    }

    /**
     * Copies one member onto one judge row. An employee member gets its person and, when bosuser
     * is 0, the first user the HR service returns for that person; any other member gets a
     * committee-person object built on the member's own type. entityexamerbosuser is null when no
     * user is found, e.g. for an employee with bosuser 0 and no HR users.
     */
    private static void fillExamer(DynamicObject examer, DynamicObject member) {
        boolean isEmp = "1".equals(member.getString("isemp"));
        examer.set("examername", member.getString("membername"));
        examer.set("examernum", member.getString("membernumber"));
        examer.set("cergroupviewid", member.getString("id"));
        examer.set("isemp", isEmp ? "1" : "0");
        long userId = member.getLong("bosuser");
        if (isEmp) {
            examer.set("examemployee", DynamicObject.copyValue(member.get("employee")));
            if (userId == 0L) {
                List<Long> userIds = HRPI_SERVICE.getUserIdFromPersonId(member.getLong("employee"), "person");
                userId = userIds.isEmpty() ? 0L : userIds.get(0);
            }
        } else {
            // 委员引用：成员id、名称、编号和用户
            DynamicObject ctteeper = new DynamicObject(member.getDynamicObjectType());
            ctteeper.set("id", member.getLong("id"));
            ctteeper.set("number", member.getString("membernumber"));
            ctteeper.set("name", member.getString("membername"));
            ctteeper.set("bosuser", DynamicObject.copyValue(member.get("bosuser")));
            examer.set("ctteeper", ctteeper);
        }
        examer.set("entityexamerbosuser", userId == 0L ? null : userId);
    }
}
