/*
 * Starts review arrangements, creates one review bill per reviewer, and notifies reviewers.
 * cerArrangeSubmitDataDeal sets the arrangement state and saves the review and resolution bills,
 * but it leaves saving the arrangements themselves to the caller, for example through updateDates.
 * batchSendMsgToExamer then sends reminders for each arrangement's pending review bills. It also
 * returns the applications whose arrangements skip review, so the caller can move them on to
 * resolution.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;

/**
 * 评审安排服务：评审安排 caqm_examschedule（经 cerapply 关联认证申请单），认证组 caqm_cergroup
 * （成员分录 certcentry）；启动安排时生成评审单（caqm_examine）和决议单（caqm_cerresolution）
 */
public class ArrangeApplicationService {
    /** 评审安排 */
    public static final String ENTITY_ARRANGE = "caqm_examschedule";
    /** 认证组 */
    public static final String ENTITY_CER_GROUP = "caqm_cergroup";

    private final EntityDao arrangeDao = new EntityDao(ENTITY_ARRANGE);
    private final EntityDao groupDao = new EntityDao(ENTITY_CER_GROUP);
    private final EntityDao examineDao = new EntityDao(ExamineApplicationService.ENTITY_EXAMINE);
    /**
     * Both services come from ServiceFactory, so they are the shared instances used elsewhere.
     */
    private final ResoApplicationService resoService = ServiceFactory.getService(ResoApplicationService.class);
    private final MessageService messageService = ServiceFactory.getService(MessageService.class);

    /**
     * 启动评审安排（不保存安排）：需要评审时状态为评审中并给每个评委生成一张待评审的评审单，否则为决议中；
     * 写办理时间、修改人、修改时间，单据状态和审核状态为 "C"；再生成并保存决议评委的决议单
     *
     * @param arranges 评审安排，可为 null 或空
     */
    public void cerArrangeSubmitDataDeal(DynamicObject[] arranges) {
        // A null array does nothing, and an empty array loops zero times.
        if (arranges == null) {
            return;
        }
        for (DynamicObject arrange : arranges) {
            // judgeseval picks the branch. True puts the arrangement into review and creates
            // review bills; false moves it straight to the resolution state with no review bill.
            boolean judgesEval = arrange.getBoolean("judgeseval");
            arrange.set("examinestatus", judgesEval ? ExamineArrangeEnum.ARRANGE_CHECKING.getNumber()
                    : ExamineArrangeEnum.ARRANGE_DECISION.getNumber());
            arrange.set("handletime", new Date());
            arrange.set("billstatus", "C");
            arrange.set("auditstatus", "C");
            // The modifier is the user of the current request context.
            arrange.set("modifier", RequestContext.get().getCurrUserId());
            arrange.set("modifytime", new Date());
            if (judgesEval) {
                generateExamines(arrange);
            }
            // A resolution bill is attempted in both branches. A resolved user id of 0 skips it,
            // so no resolution bill is created.
            long userId = resoService.getUserId(arrange, "bos_resoer");
            if (userId != 0L) {
                resoService.saveOne(resoService.generateDy(userId, arrange));
            }
        }
    }

    /**
     * 为评审安排的每个评委生成并保存一张待评审的评审单
     */
    private void generateExamines(DynamicObject arrange) {
        // One timestamp is shared, so every review bill made in this call gets the same create
        // time.
        Date now = new Date();
        // 评审安排引用：id 和单据编号
        DynamicObject arrangeRef = new DynamicObject(new DynamicObjectType(ENTITY_ARRANGE));
        // Only id and billno go into the reference, and each review bill receives its own copy of
        // it.
        arrangeRef.set("id", arrange.getLong("id"));
        arrangeRef.set("billno", arrange.getString("billno"));
        // One bill is made per row of examerentity. An arrangement with no rows gets no review
        // bills even though its status is set to reviewing.
        for (DynamicObject examer : arrange.getDynamicObjectCollection("examerentity")) {
            DynamicObject examine = examineDao.newObject();
            examine.set("billno", arrange.getString("billno"));
            long userId = getExamerUserId(examer);
            // A user id of 0 is stored as null, so the handler field stays empty rather than
            // holding 0.
            examine.set("handler", userId == 0L ? null : userId);
            examine.set("cerapply", DynamicObject.copyValue(arrange.get("cerapply")));
            examine.set("examschedule", arrangeRef.copy());
            examine.set("examinestatus", ExamineStatusEnum.EXAMINE_NO.getNumber());
            examine.set("createtime", now);
            examineDao.save(examine);
        }
    }

    /**
     * 评委的用户：非员工（isemp 为 "0"）取 entityexamerbosuser，否则取委员 ctteeper 的用户，再取员工 examemployee
     * （人员）的用户；与决议评委的取法相同
     */
    private long getExamerUserId(DynamicObject examer) {
        // Builds a temporary arrangement-shaped object whose resolver fields hold this reviewer's
        // fields. This lets getUserId apply the same precedence it uses for the resolver.
        DynamicObject ruler = new DynamicObject(new DynamicObjectType(ENTITY_ARRANGE));
        // The platform user is set only for non-employee rows. For other rows bos_resoer stays
        // empty, and the lookup falls back to the committee member or employee fields.
        if ("0".equals(examer.getString("isemp"))) {
            ruler.set("bos_resoer", examer.get("entityexamerbosuser"));
        }
        ruler.set("cttresoer", examer.get("ctteeper"));
        ruler.set("empresoer", examer.get("examemployee"));
        return resoService.getUserId(ruler, "bos_resoer");
    }

    /**
     * 需要评审的安排给其待评审的评审单处理人发待办；不需要评审的安排交给调用方转决议
     *
     * @param arrangeIds 评审安排id，可为 null
     * @return 不需要评审的安排的认证申请单id
     */
    public List<Long> batchSendMsgToExamer(List<Long> arrangeIds) {
        List<Long> noExamApplyIds = new ArrayList<>();
        // Ids with no matching arrangement simply produce no loop pass.
        for (DynamicObject arrange : arrangeDao.queryByIds("id,judgeseval,cerapply", arrangeIds)) {
            // Arrangements that skip review contribute their application id and send nothing.
            if (!arrange.getBoolean("judgeseval")) {
                noExamApplyIds.add(arrange.getLong("cerapply.id"));
                continue;
            }
            // Only bills still in the not-reviewed state are messaged, so reviewers who have
            // already finished are not reminded again.
            DynamicObject[] examines = examineDao.query("id,handler", new QFilter("examschedule", "=",
                    arrange.getLong("id")).and("examinestatus", "=", ExamineStatusEnum.EXAMINE_NO.getNumber()));
            for (DynamicObject examine : examines) {
                // Each message is bound to its review bill id. A handler of 0 is dropped inside
                // MessageService, so a bill without a handler sends nothing.
                messageService.sendTemplateMessage(examine.getLong("id"), examine.getLong("handler"),
                        ExamineApplicationService.ENTITY_EXAMINE, ExamineApplicationService.TEMPLATE_EXAMINE);
            }
        }
        return noExamApplyIds;
    }

    /**
     * 查询这些认证申请单的评审安排
     */
    public DynamicObject[] queryByApplyId(String fields, List<Long> applyIds) {
        // One arrangement per matching row is returned. Applications without an arrangement add
        // nothing.
        return arrangeDao.query(fields, new QFilter("cerapply", "in", applyIds));
    }

    /**
     * 认证申请单的评审安排，查不到时返回 null
     */
    public DynamicObject queryByApplyId(String fields, long applyId) {
        // If several arrangements point at the same application, whichever row queryFirst yields
        // is used.
        return arrangeDao.queryFirst(fields, new QFilter("cerapply", "=", applyId));
    }

    /**
     * 按 id 查询评审安排，查不到时返回 null
     */
    public DynamicObject queryForArrange(String fields, long arrangeId) {
        return arrangeDao.queryOne(fields, arrangeId);
    }

    /**
     * 认证申请单的评审安排是否需要评审；没有安排时为 false
     */
    public Boolean queryJudgesevalByApplyId(Long applyId) {
        DynamicObject arrange = queryByApplyId("id,judgeseval", applyId);
        // A missing arrangement and a false flag both give false, so the result is never null.
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    /**
     * 按编号查询已审核（status 为 "C"）且可用（enable 为 "1"）的认证组，含成员分录 certcentry
     */
    public DynamicObject[] queryCerGroupByNumber(Set<String> groupNumbers) {
        // All three filters must match. Groups with another status or that are disabled are left
        // out, and numbers with no group add nothing.
        return groupDao.query("id,number,name,certcentry", new QFilter("number", "in", groupNumbers),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"));
    }

    /**
     * 保存一张评审安排
     */
    public void updateDate(DynamicObject arrange) {
        arrangeDao.save(arrange);
    }

    /**
     * 批量保存评审安排
     */
    public void updateDates(DynamicObject[] arranges) {
        arrangeDao.save(arranges);
    }
}
