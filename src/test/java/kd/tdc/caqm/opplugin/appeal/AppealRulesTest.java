package kd.tdc.caqm.opplugin.appeal;

import static kd.tdc.caqm.opplugin.JobWorld.all;
import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.APPEAL;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.ARR;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.COMM;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.DEAL;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.EXAM;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.RESO;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.bills;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.fields;
import static kd.tdc.caqm.opplugin.appeal.AppealJobsTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationResult;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.appeal.AppealWriteResultOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealCancelOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealDeleteOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.EmpAppealSubmitOp;
import kd.tdc.caqm.opplugin.web.appeal.comm.AppealCommSubmitOp;
import kd.tdc.caqm.opplugin.web.appeal.deal.AppealDealCommOp;
import kd.tdc.caqm.opplugin.web.appeal.deal.AppealDealValidateOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeBatchChecktOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeBatchStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeListStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeResoerChangeOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealArrangeStartOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealExamSaveOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealExamSubmitOp;
import kd.tdc.caqm.opplugin.web.appeal.examine.AppealResoSubmitOp;

/**
 * The checks and branches the appeal jobs rest on.
 */
class AppealRulesTest {
    static final String STALE = "当前单据状态已发生变更，请重新打开页面。";

    @BeforeEach
    void load() {
        JobWorld.load("appeal-world.json");
    }

    static String levels(OperationResult result) {
        return result.getErrors().stream().map(e -> e.getPk() + ":" + e.getLevel()).reduce((a, b) -> a + "|" + b).orElse("");
    }

    @Test
    void appealMustAwaitSubmitAndApplyNotPassed() {
        OperationResult stale = run(APPEAL, "save", EmpAppealSaveOp.class, List.of(5001L, 5003L));
        assertEquals("5003:error", levels(stale));
        assertEquals(List.of(5001L), stale.getSuccessPkIds());
        assertEquals(STALE, errors(stale));
        assertEquals("20", fields(APPEAL, 5003, "appealstatus"));
        assertEquals(STALE, errors(run(APPEAL, "submit", EmpAppealSubmitOp.class, List.of(5003L))));
        OperationResult passed = run(APPEAL, "submit", EmpAppealSubmitOp.class, List.of(5006L));
        assertEquals("5006:fatal", levels(passed));
        assertEquals("您的认证结果已更新为通过，无需申诉。", errors(passed));
        assertEquals("10", fields(APPEAL, 5006, "appealstatus"));
    }

    @Test
    void deleteOnlyDraftsAndHonoursCancelOption() {
        OperationResult mixed = run(APPEAL, "delete", EmpAppealDeleteOp.class, List.of(5001L, 5003L));
        assertEquals("删除失败，仅可删除待提交的单据。", errors(mixed));
        assertEquals(List.of(), mixed.getSuccessPkIds());
        assertTrue(run(APPEAL, "delete", EmpAppealDeleteOp.class, List.of(5001L), "isopcancel=1").isCancelled());
        assertNotNull(get(APPEAL, 5001));
    }

    @Test
    void cancelRefusedWhenAcceptedOrNotInAppeal() {
        assertEquals("申诉申请已被受理，不可撤销。", errors(run(APPEAL, "cancel", EmpAppealCancelOp.class, List.of(5005L))));
        OperationResult stale = run(APPEAL, "cancel", EmpAppealCancelOp.class, List.of(5003L, 5001L));
        assertEquals(STALE, errors(stale));
        assertEquals("5001:error", levels(stale));
        assertEquals(List.of(5003L), stale.getSuccessPkIds());
        assertEquals("20|20", fields(APPEAL, 5005, "appealstatus", "dealstatus"));
    }

    @Test
    void dealMustBePendingAndApplyNotPassed() {
        OperationResult accepted = run(DEAL, "validate", AppealDealValidateOp.class, List.of(5003L, 5005L));
        assertEquals(STALE, errors(accepted));
        assertEquals("5005:fatal", levels(accepted));
        assertEquals(List.of(), accepted.getSuccessPkIds());
        assertEquals("您的认证结果已更新为通过，无需申诉。", errors(run(DEAL, "validate", AppealDealValidateOp.class, List.of(5009L))));
    }

    @Test
    void commWithoutPersonsStartsNothing() {
        assertEquals(List.of(5003L), run(DEAL, "comm", AppealDealCommOp.class, List.of(5003L)).getSuccessPkIds());
        assertEquals(List.of(5003L), run(DEAL, "comm", AppealDealCommOp.class, List.of(5003L), "commers=,,").getSuccessPkIds());
        assertEquals(3, all(COMM).length);
    }

    @Test
    void handledCommBillIsRefused() {
        OperationResult result = run(COMM, "submit", AppealCommSubmitOp.class, List.of(5101L, 5102L));
        assertEquals("5102:error", levels(result));
        assertEquals(List.of(5101L), result.getSuccessPkIds());
        assertEquals("该单据已被处理，请重新打开页面。", errors(result));
    }

    @Test
    void arrangementChecks() {
        OperationResult started = run(ARR, "startarr", AppealArrangeStartOp.class, List.of(6001L, 6003L));
        assertEquals(STALE, errors(started));
        assertEquals("6003:fatal", levels(started));
        EntityDao dao = new EntityDao(ARR);
        DynamicObject arrange = dao.queryOne("id", 6001L);
        arrange.getDynamicObjectCollection("examerentity").clear();
        arrange.set("reviewbegintime", new java.util.Date(System.currentTimeMillis() - 60000));
        arrange.set("reviewduration", 1001);
        dao.save(arrange);
        // Examiners are demanded on start only; time and duration on every check.
        assertEquals("请按要求填写“复核评委”。|请确保“评价开始时间”大于当前时间。|“评价时长”须在[0,1000]之间。",
                errors(run(ARR, "startarr", AppealArrangeStartOp.class, List.of(6001L))));
        assertEquals("请确保“评价开始时间”大于当前时间。|“评价时长”须在[0,1000]之间。",
                errors(run(ARR, "save", AppealArrangeSaveOp.class, List.of(6001L))));
        assertEquals("10", fields(ARR, 6001, "arrangestatus"));
        assertEquals(2, all(RESO).length);
    }

    @Test
    void listStartOnlyWaitingArrangements() {
        OperationResult result = run(ARR, "liststart", AppealArrangeListStartOp.class, List.of(6001L, 6003L));
        assertEquals("6003:fatal", levels(result));
        assertEquals("只可启动流程状态为“待启动”的单据。", errors(result));
        assertEquals(List.of(), result.getSuccessPkIds());
    }

    @Test
    void batchPageChecksAndStartsOnlyWaitingRows() {
        assertEquals("请按要求填写“复核评委”。|请按要求填写“决议评委”。|“Li Si”的单据状态已发生变更，请重新选择。",
                errors(run("caqm_arrangebatch", "batchcheck", AppealArrangeBatchChecktOp.class, List.of(6502L))));
        assertEquals("请按要求填写“复核员工”。",
                errors(run("caqm_arrangebatch", "batchcheck", AppealArrangeBatchChecktOp.class, List.of(6503L))));
        run("caqm_arrangebatch", "batchstart", AppealArrangeBatchStartOp.class, List.of(6502L));
        assertEquals("20|Wang Wu", fields(ARR, 6001, "arrangestatus", "examertxt"));
        assertEquals("20|recheck item 3", fields(ARR, 6003, "arrangestatus", "resocontent"));
    }

    @Test
    void examMustBePendingAndOwnAndRulingWaitsForAll() {
        assertEquals("7002:fatal", levels(run(EXAM, "submit", AppealExamSubmitOp.class, List.of(7001L, 7002L))));
        assertEquals(STALE, errors(run(EXAM, "save", AppealExamSaveOp.class, List.of(7002L))));
        assertEquals(List.of(7001L), run(EXAM, "submit", AppealExamSubmitOp.class, List.of(7001L)).getSuccessPkIds());
        // 7002 is still pending: no ruling yet.
        assertEquals("20", fields(ARR, 6004, "arrangestatus"));
        assertEquals(List.of("8002>11:sent"), sent("caqm_appealreso"));
        OperationResult again = run(EXAM, "submit", AppealExamSubmitOp.class, List.of(7001L));
        assertEquals("7001:fatal", levels(again));
    }

    @Test
    void doneRulingIsRefused() {
        run(RESO, "submit", AppealResoSubmitOp.class, List.of(8001L));
        OperationResult again = run(RESO, "submit", AppealResoSubmitOp.class, List.of(8002L, 8001L));
        assertEquals(STALE, errors(again));
        assertEquals("8001:fatal", levels(again));
        assertEquals("10", fields(RESO, 8002, "appealresostatus"));
    }

    @Test
    void writeResultNoPassKeepsDatesAndSendsFailure() {
        run(DEAL, "writeresult", AppealWriteResultOp.class, List.of(5008L));
        assertEquals("20|1", fields("caqm_cerrecord", 9504, "appealresult", "isappeal"));
        DynamicObject record = get("caqm_cerrecord", 9504);
        assertEquals("weak", record.getDynamicObjectCollection("itemresoentry").get(0).getString("option"));
        assertNull(record.getDate("disenabledate"));
        assertEquals("20|20|", fields("caqm_cerapplybill", 1006, "appealresult", "cerresult", "disenabledate").replace("null", ""));
        assertEquals("30|20", fields(APPEAL, 5008, "appealstatus", "appealresult"));
        assertEquals(List.of("5008>13:sent"), sent("caqm_result_disapproveappeal"));
        assertEquals(List.of(), sent("caqm_result_approveappeal"));
    }

    @Test
    void rulerChangeWaitsForPendingExams() {
        assertEquals(List.of(6004L), run(ARR, "changeresoer", AppealArrangeResoerChangeOp.class, List.of(6004L),
                AppealJobsTest.resoerMap("bos_resoerf7", 13L, "resortxt", "Li Si")).getSuccessPkIds());
        assertNull(get(RESO, 8001));
        assertEquals(List.of("13:10"), bills(RESO, "appealresostatus", 6004));
        assertEquals(List.of("8002>11:sent"), sent("caqm_appealreso"));
        assertEquals("20|Li Si", fields(ARR, 6004, "arrangestatus", "resortxt"));
    }
}
