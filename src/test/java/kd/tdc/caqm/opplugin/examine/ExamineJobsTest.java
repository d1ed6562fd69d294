/*
 * Runs save and submit of exam bills and of resolutions, plus the self-assessment submit, on
 * examine-world.json. Only bills still pending for the current user may pass. Submitting the last
 * pending exam or resolution of an arrangement moves the arrangement and its apply bill forward.
 * fields joins chosen properties, each followed by '|', so several values fit in one assertion.
 * One test switches the current user to 13 through RequestContext to act as a second handler.
 */
package kd.tdc.caqm.opplugin.examine;

import static kd.tdc.caqm.opplugin.JobWorld.errors;
import static kd.tdc.caqm.opplugin.JobWorld.get;
import static kd.tdc.caqm.opplugin.JobWorld.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationResult;
import kd.tdc.caqm.opplugin.JobWorld;
import kd.tdc.caqm.opplugin.web.examine.EmpSelfAssessSubmitOp;
import kd.tdc.caqm.opplugin.web.examine.ExamineSaveOp;
import kd.tdc.caqm.opplugin.web.examine.ExamineSubmitOp;
import kd.tdc.caqm.opplugin.web.examine.ResolutionSaveOp;
import kd.tdc.caqm.opplugin.web.examine.ResolutionSubmitOp;

/**
 * Jobs of the exam bill (caqm_examine), the resolution (caqm_cerresolution) and the
 * self-assessment (caqm_empselfassess, the apply bill records).
 */
class ExamineJobsTest {
    /**
     * The one refusal text expected whenever a bill is no longer pending or belongs to another
     * handler.
     */
    private static final String CHANGED = "当前单据状态已发生变更，请重新打开页面。";

    @BeforeEach
    void load() {
        JobWorld.load("examine-world.json");
    }

    /**
     * Every key adds its value and a '|', so keys examinestatus and handler give "20|11|". A null
     * value is appended as "null" by StringBuilder.
     */
    private static String fields(DynamicObject bill, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(bill.getString(key)).append('|');
        }
        return text.toString();
    }

    @Test
    void examineSaveByItsPendingHandlerOnly() {
        // Exam 5001 is pending for the current user, so its save succeeds.
        assertEquals(List.of(5001L), run("caqm_examine", "save", ExamineSaveOp.class, List.of(5001L)).getSuccessPkIds());
        // 5002 is handled by user 13, not the current user 11.
        OperationResult result = run("caqm_examine", "save", ExamineSaveOp.class, List.of(5002L));
        // The other handler's bill is refused with the state-changed message.
        assertEquals(CHANGED, errors(result));
        // A later bill no longer pending (5004 is done) stops the save.
        assertEquals(CHANGED, errors(run("caqm_examine", "save", ExamineSaveOp.class, List.of(5001L, 5004L))));
    }

    @Test
    void examineSubmitOfTheLastPendingExamMovesOnToResolution() {
        // A later bill of another handler stops the whole submit.
        assertEquals(CHANGED, errors(run("caqm_examine", "submit", ExamineSubmitOp.class, List.of(5001L, 5002L))));
        // Submitting 5001 alone sets it to 20 with handler 11 and a handle time. Arrangement 2005
        // only reaches 20, because its other exams are still pending.
        run("caqm_examine", "submit", ExamineSubmitOp.class, List.of(5001L));
        DynamicObject exam = get("caqm_examine", 5001);
        assertEquals("20|11|", fields(exam, "examinestatus", "handler"));
        assertNotNull(exam.getDate("handletime"));
        assertEquals("20|", fields(get("caqm_examschedule", 2005), "examinestatus"));

        // From here the test acts as user 13, the handler of 5002, 5005 and 5003.
        RequestContext.get().setCurrUserId(13L);
        // 5002 and 5005 are the last pending exams of 2005, 5003 of 2009: both arrangements move on.
        run("caqm_examine", "submit", ExamineSubmitOp.class, List.of(5002L, 5005L, 5003L));
        // With no exam of 2005 left pending, 2005 moves to 30. Resolution 6001's modifytime is
        // set, and apply bill 1005 gets actvstatus 20 with overdue cleared. 2009 and apply bill
        // 1008 follow the same path through 5003.
        assertEquals("30|", fields(get("caqm_examschedule", 2005), "examinestatus"));
        assertNotNull(get("caqm_cerresolution", 6001).getDate("modifytime"));
        assertEquals("20|0|", fields(get("caqm_cerapplybill", 1005), "actvstatus", "isoverdue"));
        assertEquals("20|30|", fields(get("caqm_examine", 5003), "examinestatus") + fields(get("caqm_examschedule", 2009), "examinestatus"));
        assertEquals("20|0|", fields(get("caqm_cerapplybill", 1008), "actvstatus", "isoverdue"));
        // Submitting it again is refused.
        assertEquals(CHANGED, errors(run("caqm_examine", "submit", ExamineSubmitOp.class, List.of(5002L))));
    }

    @Test
    void resolutionSaveOnlyWhilePending() {
        // Resolution 6001 is pending, so its save succeeds.
        assertEquals(List.of(6001L), run("caqm_cerresolution", "save", ResolutionSaveOp.class, List.of(6001L)).getSuccessPkIds());
        // Submitting 6001 takes it out of pending, so the later save that includes it is refused.
        run("caqm_cerresolution", "submit", ResolutionSubmitOp.class, List.of(6001L));
        // A later bill no longer pending stops the save.
        assertEquals(CHANGED, errors(run("caqm_cerresolution", "save", ResolutionSaveOp.class, List.of(6002L, 6001L))));
    }

    @Test
    void resolutionSubmitCompletesArrangementAndApply() {
        // Submitting both resolutions moves arrangements 2005 and 2009 to 40. Apply bills 1005 and
        // 1008 get a resolution result, a cleared overdue flag and modifier 11.
        run("caqm_cerresolution", "submit", ResolutionSubmitOp.class, List.of(6001L, 6002L));
        assertEquals("20|11|", fields(get("caqm_cerresolution", 6001), "resostatus", "handler"));
        assertEquals("40|", fields(get("caqm_examschedule", 2005), "examinestatus"));
        assertEquals("10|0|11|", fields(get("caqm_cerapplybill", 1005), "cerresoluteresult", "isoverdue", "modifier"));
        assertEquals("20|40|", fields(get("caqm_cerresolution", 6002), "resostatus") + fields(get("caqm_examschedule", 2009), "examinestatus"));
        assertEquals("20|0|11|", fields(get("caqm_cerapplybill", 1008), "cerresoluteresult", "isoverdue", "modifier"));
    }

    @Test
    void selfAssessSubmitUnlessDoneOrStopped() {
        // Both self-assessments are written as status 20, isselfemp "1", overdue "0" and modifier
        // 11.
        run("caqm_empselfassess", "submit", EmpSelfAssessSubmitOp.class, List.of(1006L, 1008L));
        assertEquals("20|1|0|11|", fields(get("caqm_cerapplybill", 1006), "selfassstatus", "isselfemp", "isoverdue", "modifier"));
        assertEquals("20|1|0|11|", fields(get("caqm_cerapplybill", 1008), "selfassstatus", "isselfemp", "isoverdue", "modifier"));
        // Now done (1006) or stopped (1007): both refused.
        OperationResult result = run("caqm_empselfassess", "submit", EmpSelfAssessSubmitOp.class, List.of(1006L, 1007L));
        // Each refused bill adds its own copy of the message, so two refusals read
        // "CHANGED|CHANGED".
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(CHANGED + "|" + CHANGED, errors(result));
    }
}
