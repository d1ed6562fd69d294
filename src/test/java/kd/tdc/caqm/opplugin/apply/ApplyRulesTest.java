package kd.tdc.caqm.opplugin.apply;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.APPLY;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.bill;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.ok;
import static kd.tdc.caqm.opplugin.apply.ApplyJobsTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationResult;
import kd.bos.servicehelper.store.EntityDao;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.apply.ApplyChgResultOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyDeleteOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyResultNoticeOp;
import kd.tdc.caqm.opplugin.web.apply.ApplySaveOp;
import kd.tdc.caqm.opplugin.web.apply.ApplySubmitOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyTerminateBillVaidateOp;
import kd.tdc.caqm.opplugin.web.apply.ApplyTerminateOp;
import kd.tdc.caqm.opplugin.web.apply.CerWriteResultOp;
import kd.tdc.caqm.opplugin.web.apply.EmpApplyDeleteOp;
import kd.tdc.caqm.opplugin.web.apply.emp.EmpApplySaveOp;
import kd.tdc.caqm.opplugin.web.apply.emp.EmpApplySubmitOp;

/**
 * The checks the apply jobs rest on: stale status, HR against employee drafts, repeat submit,
 * cancel option, result checks and the result branches.
 */
class ApplyRulesTest {
    private static final String STALE = "当前单据状态已发生变更，请重新打开页面。";

    @BeforeEach
    void load() {
        JobWorld.load("apply-world.json");
    }

    private static void refused(OperationResult result, String message) {
        assertEquals(message, errors(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void draftOpsRefuseStaleStatusAndOtherSidesDraft() {
        refused(run(APPLY, "save", ApplySaveOp.class, List.of(1001L, 1002L)), STALE);
        refused(run(APPLY, "save", ApplySaveOp.class, List.of(1001L, 1004L)), STALE);
        refused(run(APPLY, "submit", ApplySubmitOp.class, List.of(1001L, 1004L)), STALE);
        refused(run("caqm_empapplybill", "save", EmpApplySaveOp.class, List.of(1004L, 1001L)), STALE);
        refused(run("caqm_empapplybill", "submit", EmpApplySubmitOp.class, List.of(1004L, 1001L)), STALE);
        assertEquals("2", bill(1004).getString("isempcer"));
        assertEquals("10", bill(1001).getString("cerstatus"));
    }

    @Test
    void submitRefusesRepeatUnlessAllowed() {
        refused(run("caqm_empapplybill", "submit", EmpApplySubmitOp.class, List.of(1005L)),
                "已存在“Java”的认证申请流程，请勿重复发起。");
        refused(run(APPLY, "submit", ApplySubmitOp.class, List.of(1003L)), "已有“TestL3”的任职资格，请勿重复发起。");
        ok(run(APPLY, "submit", ApplySubmitOp.class, List.of(1003L), "allowRepeatSubmit=1"), 1003L);
        assertEquals("20", bill(1003).getString("cerstatus"));
    }

    @Test
    void deleteRefusesWrongBillsAndCancels() {
        refused(run(APPLY, "delete", ApplyDeleteOp.class, List.of(1001L, 1002L)), "删除失败，仅可删除待提交的认证申请。");
        OperationResult selfDraft = run(APPLY, "delete", ApplyDeleteOp.class, List.of(1001L, 1004L));
        refused(selfDraft, STALE);
        assertEquals(1004L, selfDraft.getErrors().get(0).getPk());
        refused(run("caqm_empapplybill", "delete", EmpApplyDeleteOp.class, List.of(1001L)), STALE);
        assertTrue(run(APPLY, "delete", ApplyDeleteOp.class, List.of(1001L), "isopcancel=1").isCancelled());
        assertTrue(run("caqm_empapplybill", "delete", EmpApplyDeleteOp.class, List.of(1004L), "isopcancel=1").isCancelled());
        assertNotNull(bill(1001));
        assertNotNull(bill(1004));
    }

    @Test
    void terminateRefusesBillsNotInCertificationAndCancels() {
        refused(run(APPLY, "terminate", ApplyTerminateOp.class, List.of(1002L, 1001L)), "只可终止认证流程中的单据。");
        refused(run(APPLY, "validate", ApplyTerminateBillVaidateOp.class, List.of(1006L, 1001L)), STALE);
        assertTrue(run(APPLY, "terminate", ApplyTerminateOp.class, List.of(1002L), "isopcancel=1").isCancelled());
        assertEquals("20", bill(1002).getString("cerstatus"));
        assertEquals(List.of(), sent("caqm_terminate_person"));
    }

    @Test
    void changeResultRefusesBlankOrSameResultAndBigBatches() {
        refused(run(APPLY, "chgresult", ApplyChgResultOp.class, List.of(1008L, 1009L), "result=10"),
                "预期调整结果与已有认证结果相同，无需调整。|仅可调整已有认证结果的数据。");
        EntityDao dao = new EntityDao(APPLY);
        List<Long> pks = new ArrayList<>();
        for (int i = 0; i < 101; i++) {
            DynamicObject b = dao.newObject();
            b.set("cerresult", "20");
            dao.save(b);
            pks.add(b.getLong("id"));
        }
        OperationResult big = run(APPLY, "chgresult", ApplyChgResultOp.class, pks, "result=10");
        assertTrue(big.isCancelled());
        assertEquals("最多支持100条数据批量调整结果。", big.getCancelMessage());
        assertTrue(run(APPLY, "chgresult", ApplyChgResultOp.class, List.of(1007L), "result=10", "isopcancel=1").isCancelled());
        assertEquals("20", bill(1007).getString("cerresult"));
    }

    @Test
    void resultNoticeRefusesBlankResultAndResendsAllWith10() {
        refused(run(APPLY, "notice", ApplyResultNoticeOp.class, List.of(1007L, 1009L)), "仅可向已有认证结果的员工发送通知。");
        assertEquals(List.of(), sent("caqm_result_disapprove"));
        ok(run(APPLY, "notice", ApplyResultNoticeOp.class, List.of(1007L, 1008L), "radiosend=10"), 1007L, 1008L);
        assertEquals(List.of("1008>14"), sent("caqm_result_approve"));
        assertEquals(List.of("1007>12"), sent("caqm_result_disapprove"));
    }

    @Test
    void resultTakesEffectWritesFailureWithoutMessage() {
        ok(run(APPLY, "result_takes_effect", CerWriteResultOp.class, List.of(1010L)), 1010L);
        assertEquals("20", bill(1010).getString("cerresult"));
        assertEquals("40", bill(1010).getString("cerstatus"));
        assertEquals("Li Si Test L3: 不通过", bill(1010).getString("msgcontent"));
        assertEquals(List.of(), sent("caqm_result_disapprove"));
    }
}
