/*
 * Creates, queries and saves appeal exam bills, one per examiner of an appeal arrangement, each
 * sharing the arrangement's bill number. trigger resolves each examiner's user, builds a pending
 * bill that references the arrangement, and saves the whole set in one batch. sendTemplateMessage
 * then finds the still-pending bills by that bill number and sends each handler a to-do, so
 * trigger is expected to run first.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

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
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;

/**
 * 申诉测评服务：申诉测评单 caqm_appealexam，每个测评人一张，单据编号同申诉安排，
 * 经 cerappealarr 关联申诉安排（caqm_appealarrange）
 */
public class AppealExamApplicationService {
    /** 申诉测评单 */
    public static final String ENTITY_APPEAL_EXAM = "caqm_appealexam";
    /** 测评待办的消息模板 */
    public static final String TEMPLATE_APPEAL_EXAM = "caqm_appealexam";

    private final EntityDao examDao = new EntityDao(ENTITY_APPEAL_EXAM);
    /**
     * The HR service maps an examiner employee to a user when no user is set directly.
     */
    private final HrpiService hrpiService = ServiceFactory.getService(HrpiService.class);
    private final MessageService messageService = ServiceFactory.getService(MessageService.class);

    /**
     * 按 id 查询测评单，查不到时返回 null
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return examDao.queryOne(fields, id);
    }

    /**
     * 查询该单据编号（即申诉安排）的全部测评单
     */
    public DynamicObject[] queryFromBillNoByFilter(String fields, String billNo) {
        // Exam bills copy the arrangement's bill number, so this returns all exam bills of one
        // arrangement.
        return examDao.query(fields, new QFilter("billno", "=", billNo));
    }

    /**
     * 查询这些认证申请单的测评单
     */
    public DynamicObject[] queryByCerApplyIds(String fields, List<Long> applyIds) {
        return examDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 为申诉安排的每个测评人生成并保存一张待测评的测评单。处理人：非员工（isemp 为 "0"）取测评人用户，
     * 没有时取委员的用户，再没有时取测评员工（人员）的用户
     *
     * @param arrange 申诉安排
     * @param examers 申诉安排的测评人分录
     */
    public void trigger(DynamicObject arrange, DynamicObjectCollection examers) {
        // All bills of one call share a creation time.
        Date now = new Date();
        // One bill per examiner row, in row order; an empty collection leads to saving an empty
        // array.
        DynamicObject[] bills = new DynamicObject[examers.size()];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject examer = examers.get(i);
            // The direct user is read only when isemp is exactly "0"; any other value, including
            // null, starts at 0.
            long userId = "0".equals(examer.getString("isemp")) ? examer.getLong("entityexamerbosuser") : 0L;
            if (userId == 0L) {
                // The next source is the committee member's user, read through the dotted path.
                userId = examer.getLong("ctteeper.bosuser");
            }
            // The last fallback maps the examiner employee to users and takes the first; for
            // example, isemp "1", no member user and employee 42 leads to an HR lookup for 42.
            if (userId == 0L && examer.getLong("examemployee") != 0L) {
                List<Long> userIds = hrpiService.getUserIdFromPersonId(examer.getLong("examemployee"), "person");
                userId = userIds.isEmpty() ? 0L : userIds.get(0);
            }
            // 申诉安排引用：id 和单据编号
            DynamicObject arrangeRef =
                    new DynamicObject(new DynamicObjectType(AppealArrangeApplicationService.ENTITY_APPEAL_ARRANGE));
            arrangeRef.set("id", arrange.getLong("id"));
            arrangeRef.set("billno", arrange.getString("billno"));

            DynamicObject bill = examDao.newObject();
            bill.set("billno", arrange.getString("billno"));
            // An unresolved examiner leaves the handler null instead of 0.
            bill.set("handler", userId == 0L ? null : userId);
            bill.set("cerappealarr", arrangeRef);
            bill.set("cerappeal", DynamicObject.copyValue(arrange.get("cerappeal")));
            bill.set("cerapply", DynamicObject.copyValue(arrange.get("cerapply")));
            // New bills start in EXAMINE_NO, the status sendTemplateMessage filters on.
            bill.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_NO.getNumber());
            bill.set("createtime", now);
            bills[i] = bill;
        }
        examDao.save(bills);
    }

    /**
     * 给该单据编号下待测评的测评单处理人发待办
     */
    public void sendTemplateMessage(String billNo) {
        // Only pending bills with this number get a to-do; examined or terminated ones are left
        // out.
        DynamicObject[] bills = examDao.query("id,handler", new QFilter("billno", "=", billNo)
                .and("appealexamstatus", "=", AppealExamStatusEnum.EXAMINE_NO.getNumber()));
        for (DynamicObject bill : bills) {
            messageService.sendTemplateMessage(bill.getLong("id"), bill.getLong("handler"), ENTITY_APPEAL_EXAM,
                    TEMPLATE_APPEAL_EXAM);
        }
    }

    /**
     * 批量保存测评单
     */
    public void updateData(DynamicObject[] bills) {
        // Saves the given exam bills in one batch.
        examDao.save(bills);
    }
}
