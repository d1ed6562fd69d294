/*
 * Runs the qualification-review operations on apply bills in qual-world.json, each through its
 * list variant (…Op) and its bill variant (…BillOp), and checks bill fields, workflow instance
 * states and messages. The variants differ in how they refuse and reopen. The list validate fails
 * with a fatal error, the bill validate with the state-changed message for the first pk, and
 * reject leaves billstatus B through the list variant but A through the bill variant. assertPassed
 * and assertNotPassed gather the fields every pass and no-pass must set. The last test runs each
 * operation with isopcancel=1 and checks that nothing changed.
 */
package kd.tdc.caqm.opplugin.qual;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.messages;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationResult;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.plan.PlanStartOp;
import kd.tdc.caqm.opplugin.web.plan.PlanTerminateOp;
import kd.tdc.caqm.opplugin.web.qual.QualNoPassBillOp;
import kd.tdc.caqm.opplugin.web.qual.QualNoPassOp;
import kd.tdc.caqm.opplugin.web.qual.QualPassBillOp;
import kd.tdc.caqm.opplugin.web.qual.QualPassOp;
import kd.tdc.caqm.opplugin.web.qual.QualRejectBillOp;
import kd.tdc.caqm.opplugin.web.qual.QualRejectOp;
import kd.tdc.caqm.opplugin.web.qual.QualSaveOp;
import kd.tdc.caqm.opplugin.web.qual.QualValidateBillOp;
import kd.tdc.caqm.opplugin.web.qual.QualValidateOp;

/**
 * Jobs of the qualification review (caqm_qualexamine, the apply bill records): validate, save,
 * pass, reject and no-pass, each as the list (Op) and the bill (BillOp) variant.
 */
class QualJobsTest {
    /**
     * Entity key of the qualification review, which works on apply bill records read back through
     * bill().
     */
    private static final String QUAL = "caqm_qualexamine";

    @BeforeEach
    void load() {
        JobWorld.load("qual-world.json");
    }

    /**
     * Reads the apply bill record that the review operations write to.
     */
    private static DynamicObject bill(long id) {
        return get("caqm_cerapplybill", id);
    }

    /**
     * The state of a workflow instance, such as running, completed, rejected or terminated.
     */
    private static String flow(long id) {
        return get("wf_processinstance", id).getString("state");
    }

    /** The messages of a template as "bizid>receivers". */
    private static List<String> sent(String template) {
        // Unlike the helper in ArrangeJobsTest, there is no state filter here: every message of
        // the template counts, whatever its state.
        return Arrays.stream(messages(template)).map(m -> m.getLong("bizid") + ">" + m.getString("receivers"))
                .collect(Collectors.toList());
    }

    @Test
    void validateOpPassesPendingReviews() {
        // Both pending reviews pass validation, and 1002 keeps qualstatus 10.
        OperationResult result = run(QUAL, "validate", QualValidateOp.class, List.of(1002L, 1003L));
        assertEquals(List.of(1002L, 1003L), result.getSuccessPkIds());
        assertEquals("10", bill(1002).getString("qualstatus"));
    }

    @Test
    void validateBillOpPassesPendingReviews() {
        OperationResult result = run(QUAL, "validate", QualValidateBillOp.class, List.of(1002L, 1003L));
        assertEquals(List.of(1002L, 1003L), result.getSuccessPkIds());
    }

    @Test
    void aReviewNoLongerPendingStopsTheBatch() {
        // 1005 is already reviewed, so the list variant fails the whole batch with a FATAL error
        // and 1002 does not pass either.
        OperationResult result = run(QUAL, "validate", QualValidateOp.class, List.of(1002L, 1005L));
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(OperationResult.FATAL, result.getErrors().get(0).getLevel());
        assertEquals("单据已完成审查或已终止，请勿重复操作。", errors(result));

        // The bill variant refuses too, with the state-changed message reported against the first
        // pk, 1005.
        result = run(QUAL, "validate", QualValidateBillOp.class, List.of(1005L, 1002L));
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(1005L, result.getErrors().get(0).getPk());
        assertEquals("当前单据状态已发生变更，请重新打开页面。", errors(result));
    }

    @Test
    void saveStoresTheOptions() {
        // The three options given as "key=value" are stored on the bill as they are.
        run(QUAL, "save", QualSaveOp.class, List.of(1002L), "qualopinion=docs ok", "qualstatus=20", "qualresult=10");
        DynamicObject bill = bill(1002);
        assertEquals("docs ok", bill.getString("qualopinion"));
        assertEquals("20", bill.getString("qualstatus"));
        assertEquals("10", bill.getString("qualresult"));
    }

    /**
     * Shared check for a passed review: opinion, statuses, billstatus and auditstatus C, overdue
     * cleared, handler 11, and both handle and modify times set.
     */
    private static void assertPassed(long id, String opinion) {
        DynamicObject bill = bill(id);
        assertEquals(opinion, bill.getString("qualopinion"));
        assertEquals("20", bill.getString("qualstatus"));
        assertEquals("10", bill.getString("qualresult"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C", bill.getString("auditstatus"));
        assertEquals("0", bill.getString("isoverdue"));
        assertEquals(11L, bill.getLong("qualhandler"));
        assertTrue(bill.getDate("qualhandletime") != null && bill.getDate("modifytime") != null);
    }

    @Test
    void passOpPassesAndConsentsTheTasks() {
        // Tasks 9001 and 9002 of the two bills are completed, while 9003, which belongs to 1004,
        // stays running.
        OperationResult result = run(QUAL, "pass", QualPassOp.class, List.of(1002L, 1003L), "qualopinion=fit");
        assertEquals(List.of(1002L, 1003L), result.getSuccessPkIds());
        assertPassed(1002, "fit");
        assertPassed(1003, "fit");
        assertEquals("completed", flow(9001));
        assertEquals("completed", flow(9002));
        assertEquals("running", flow(9003));
    }

    @Test
    void passBillOpPassesAndConsentsTheTask() {
        run(QUAL, "pass", QualPassBillOp.class, List.of(1002L), "qualopinion=fit");
        assertPassed(1002, "fit");
        assertEquals("completed", flow(9001));
    }

    @Test
    void rejectOpClearsTheReviewAndRejectsTheTasks() {
        // 1003's actvchain goes back to "caqm_empapplybill->caqm_cerauditflowbill" and 1002's to
        // "caqm_cerapplybill". Messages 8001 and 8002 are dismissed, 8003 stays sent, and both
        // tasks are rejected.
        OperationResult result = run(QUAL, "reject", QualRejectOp.class, List.of(1002L, 1003L), "qualopinion=no cert");
        assertEquals(List.of(1002L, 1003L), result.getSuccessPkIds());
        DynamicObject bill = bill(1003);
        assertEquals("", bill.getString("qualstatus"));
        assertEquals("", bill.getString("qualresult"));
        assertEquals("no cert", bill.getString("qualrejectreason"));
        assertEquals("caqm_empapplybill->caqm_cerauditflowbill", bill.getString("actvchain"));
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("caqm_cerapplybill", bill(1002).getString("actvchain"));
        assertEquals("dismissed", get("bos_message", 8001).getString("state"));
        assertEquals("dismissed", get("bos_message", 8002).getString("state"));
        assertEquals("sent", get("bos_message", 8003).getString("state"));
        assertEquals("rejected", flow(9001));
        assertEquals("rejected", flow(9002));
    }

    @Test
    void rejectBillOpReopensTheBill() {
        // The bill variant reopens the bill to billstatus and auditstatus A, clears qualstatus and
        // overdue, and keeps the reason.
        run(QUAL, "reject", QualRejectBillOp.class, List.of(1002L), "qualopinion=no cert");
        DynamicObject bill = bill(1002);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("A", bill.getString("auditstatus"));
        assertEquals("0", bill.getString("isoverdue"));
        assertEquals("", bill.getString("qualstatus"));
        assertEquals("no cert", bill.getString("qualrejectreason"));
        assertEquals("caqm_cerapplybill", bill.getString("actvchain"));
        assertEquals("dismissed", get("bos_message", 8001).getString("state"));
        assertEquals("rejected", flow(9001));
    }

    @Test
    void rejectWithoutOpinionKeepsTheReasonOnlyInTheOpVariant() {
        // Without an opinion, the list variant leaves the old reason "old" in place.
        run(QUAL, "reject", QualRejectOp.class, List.of(1004L));
        assertEquals("old", bill(1004).getString("qualrejectreason"));
        // The fixture is reloaded so the bill variant starts from the same record.
        JobWorld.load("qual-world.json");
        run(QUAL, "reject", QualRejectBillOp.class, List.of(1004L));
        // The bill variant without an opinion leaves qualrejectreason null.
        assertNull(bill(1004).getString("qualrejectreason"));
    }

    /**
     * Shared check for a failed review: the opinion lands in both terreason and qualopinion,
     * terminater is 11, and the company and admin org histories are 501 and 601.
     */
    private static void assertNotPassed(long id, String opinion) {
        DynamicObject bill = bill(id);
        assertEquals("30", bill.getString("cerstatus"));
        assertEquals("20", bill.getString("qualstatus"));
        assertEquals("20", bill.getString("qualresult"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C", bill.getString("auditstatus"));
        assertEquals(opinion, bill.getString("terreason"));
        assertEquals(opinion, bill.getString("qualopinion"));
        assertEquals(11L, bill.getLong("terminater"));
        assertTrue(bill.getDate("terminatetime") != null && bill.getDate("qualhandletime") != null);
        assertEquals(501L, bill.getLong("companyhis.id"));
        assertEquals(601L, bill.getLong("adminorghis.id"));
    }

    @Test
    void noPassOpTerminatesAndTellsEmployeeAndSupervisor() {
        // The leader message goes only to 1002, because 1003's person has no supervisor. Both
        // workflow instances are terminated.
        OperationResult result = run(QUAL, "nopass", QualNoPassOp.class, List.of(1002L, 1003L), "qualopinion=unfit");
        assertEquals(List.of(1002L, 1003L), result.getSuccessPkIds());
        assertNotPassed(1002, "unfit");
        assertNotPassed(1003, "unfit");
        assertEquals(701L, bill(1002).getLong("positionhis.id"));
        // 1003's person (102) has no supervisor
        assertEquals(List.of("1002>12", "1003>13"), sent("caqm_qualexamine_empdisapprove"));
        assertEquals(List.of("1002>13"), sent("caqm_qualexamine_leaddisapprove"));
        assertEquals("terminated", flow(9001));
        assertEquals("terminated", flow(9002));
    }

    @Test
    void noPassBillOpTerminatesAndTellsEmployeeAndSupervisor() {
        // The bill variant on 1004 sends one employee and one leader message and terminates
        // instance 9003.
        run(QUAL, "nopass", QualNoPassBillOp.class, List.of(1004L), "qualopinion=unfit");
        assertNotPassed(1004, "unfit");
        assertEquals(List.of("1004>12"), sent("caqm_qualexamine_empdisapprove"));
        assertEquals(List.of("1004>13"), sent("caqm_qualexamine_leaddisapprove"));
        assertEquals("terminated", flow(9003));
    }

    @Test
    void isopcancelCancelsEveryOpVariant() {
        // Each entry is the entity, the operation class and the single id to run it on.
        List<Object[]> runs = List.of(new Object[]{"caqm_cerplan", PlanStartOp.class, 202L},
                new Object[]{"caqm_cerplan", PlanTerminateOp.class, 201L}, new Object[]{QUAL, QualPassOp.class, 1002L},
                new Object[]{QUAL, QualRejectOp.class, 1002L}, new Object[]{QUAL, QualNoPassOp.class, 1002L});
        for (Object[] r : runs) {
            // isopcancel=1 is passed to every operation. The class name is the assertion message,
            // so a failure shows which variant was not cancelled.
            OperationResult result = run((String) r[0], "op", (Class<?>) r[1], List.of(r[2]), "isopcancel=1");
            assertTrue(result.isCancelled(), ((Class<?>) r[1]).getSimpleName());
            assertEquals(List.of(), result.getSuccessPkIds());
        }
        // After all the cancelled runs, every plan, bill, task and message is as the fixture left
        // it.
        assertEquals("", get("caqm_cerplan", 202).getString("scdustatus"));
        assertEquals("20", get("caqm_cerplan", 201).getString("scdustatus"));
        assertEquals("10", bill(1002).getString("qualstatus"));
        assertEquals("running", flow(9001));
        assertEquals(0, messages("caqm_qualexamine_empdisapprove").length);
    }
}
